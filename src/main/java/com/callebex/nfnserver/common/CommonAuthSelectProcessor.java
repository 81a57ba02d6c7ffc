/*
 * Serves the generic authorised query command. It builds a SELECT * on the requested table from
 * the filter rows, the paging and the order parameters, optionally narrows it with an
 * authorisation subquery for the current user, and replies with +OK followed by the result page.
 * The parameter command is read from slot 1 and the filter model from slot 2. The query runs
 * inside the CallbackIF handed to the adapter's exec, which supplies the connection, and addAuth
 * maps an authorisation name to an AuthEnginer filter attached as an IN subselect.
 */
package com.callebex.nfnserver.common;

import com.callebex.auth.server.enginer.AuthEnginer;
import com.callebex.np.auth.TUserinfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.npserver.server.CallbackIF;
import com.callebex.npserver.server.RequestProcessorAdapter;
import com.callebex.sqlserver.sqlapi.SqlSelect;
import com.callebex.sqlserver.sqlapi.SqlWhereInsub;
import com.callebex.sqlserver.sqlapi.SqlWheresubcond;

import java.sql.Connection;

public class CommonAuthSelectProcessor extends RequestProcessorAdapter{
  String CMD = "通用查询授权数据";
  public int process(final TUserinfo userinfo,ClientRequest req,final ServerResponse resp) throws Exception{
      // Any other command returns -1 without touching the response.
      if(!req.getCommand().equals(CMD)) return -1;
       final  ParamCommand pc = (ParamCommand)req.commandAt(1);
       final DataCommand dc = (DataCommand) req.commandAt(2);
       exec(new CallbackIF(){
           public void exec(Connection con) throws Exception {
              String tablename = pc.getValue("tablename");
              String maxrowcount = pc.getValue("maxrowcount");
              String startrow = pc.getValue("startrow");
              String orderasc = pc.getValue("orderasc");
              String orderdesc = pc.getValue("orderdesc");
              String authname = pc.getValue("authname");              
              DBTableModel paramdm = dc.getDbmodel();
              SqlSelect select = new SqlSelect(tablename);
              select.column("*");
              // Each filter row supplies a column, an operator, a value and a numeric datatype
              // code, and each becomes one condition on the where clause; an empty model leaves
              // the query unfiltered.
              for(int i=0;i<paramdm.getRowCount();i++){
                  String colname = paramdm.getItemValue(i,"colname");
                  String op = paramdm.getItemValue(i,"op");
                  String value = paramdm.getItemValue(i,"value");
                  String datatype = paramdm.getItemValue(i,"datatype");
                  select.where.addSubcond(new SqlWheresubcond(colname,op,value,Integer.valueOf(datatype)));
              }
              // Order lists are comma-separated column names, so "code,name" becomes two ascending
              // keys; an empty string adds none.
              if(orderasc.length()>0){
                  select.orderAsc(orderasc.split(","));
              }
              if(orderdesc.length()>0){
                  select.orderDesc(orderdesc.split(","));
              }
              // Authorisation is optional: a null or empty authname skips it, while a non-empty
              // name that addAuth does not recognise makes it throw.
              if(authname!=null && authname.length()>0){
                  addAuth(select, userinfo, authname, con);
              }
              // startrow and maxrowcount must be integer strings; they go to the adapter's
              // execSelect, which fetches one page.
              DBTableModel dm = execSelect(con,select,Integer.valueOf(startrow).intValue(),Integer.valueOf(maxrowcount).intValue());
              
              resp.addCommand(new StringCommand("+OK"));
              DataCommand datacmd = new DataCommand();
              datacmd.setDbmodel(dm);
              resp.addCommand(datacmd);
           }
       },resp);
    // Once the callback has been handed to exec, the return value comes from the adapter's own
    // process.
    return super.process(userinfo,req,resp);
  }  
  
  /**
   * Each recognised name asks AuthEnginer for a subquery of the codes this user may see and adds a
   * column IN subquery condition to select; a null subquery adds nothing, leaving select
   * unrestricted for that name.
   */
  protected void addAuth(SqlSelect select,TUserinfo userinfo,String authname,Connection con) throws Exception{
      AuthEnginer authengineer = AuthEnginer.getInstance();
      SqlSelect authselect = null;
      if(authname.equals("按科目编码授权")){
          authselect = authengineer.getAccountfilter(con, userinfo);
          if(authselect != null){
              SqlWhereInsub insub = new SqlWhereInsub();
              insub.setColumnname("accountid");
              insub.setSubSelect(authselect);
              select.where.addInsub(insub);
          }
      }else if(authname.equals("按单位编码授权")){
          authselect = authengineer.getCompanyfilter(con, userinfo);
          if(authselect != null){
             SqlWhereInsub insub = new SqlWhereInsub();
             insub.setColumnname("companyid");
             insub.setSubSelect(authselect);
             select.where.addInsub(insub);
          }
      }else if(authname.equals("按部门编码授权")){
          authselect = authengineer.getDepartmentfilter(con, userinfo);
          if(authselect != null){
              SqlWhereInsub insub = new SqlWhereInsub();
              insub.setColumnname("companyid");
              insub.setSubSelect(authselect);
              select.where.addInsub(insub);
          }
      }else if(authname.equals("按货品编码授权")){
          authselect = authengineer.getGoodsfilter(con, userinfo);
          if(authselect != null){
              SqlWhereInsub insub = new SqlWhereInsub();
              insub.setColumnname("goodsid");
              insub.setSubSelect(authselect);
              select.where.addInsub(insub);
          }
      }else if(authname.equals("按项目编码授权")){
          authselect = authengineer.getProjectfilter(con, userinfo);
          if(authselect!= null){
              SqlWhereInsub insub = new SqlWhereInsub();
              insub.setColumnname("projectid");
              insub.setSubSelect(authselect);
              select.where.addInsub(insub);
          }
      }else{
          throw new Exception(" not support");
      }
  }
  
}
