/*
 * Serves account (科目) lists for the account manager. process picks a loader from the configured
 * 处理命令 parameter. loadAccount returns every account of a set. loadBankAccount also keeps only rows
 * whose cashflag is "1" or "2". Both read the set id from the request's second command and, when
 * the auth engine supplies a filter for the user, keep only accountids in that sub-select. Each
 * replies "+OK" and a data command, or "-ERROR:" and the message.
 */
package com.callebex.tfnserver.action;

import com.callebex.auth.server.enginer.AuthEnginer;
import com.callebex.np.auth.TUserinfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.sqlserver.sqlapi.SqlSelect;
import com.callebex.sqlserver.sqlapi.SqlSelectColumn;
import com.callebex.sqlserver.sqlapi.SqlTable;
import com.callebex.sqlserver.sqlapi.SqlWhere;
import com.callebex.sqlserver.sqlapi.SqlWhereInsub;
import com.callebex.sqlserver.sqlapi.SqlWhereORsubcond;
import com.callebex.sqlserver.sqlapi.SqlWheresubcond;
import com.callebex.sqlserver.sqlapi.SqlwhereCondgroup;
import com.callebex.sqlserver.sqlhelper.SqlExecHelper;
import com.callebex.tpexp.tpclient.actionsetup.ServerEvent;
import com.callebex.tpexp.tpserver.transcation.ActionParam;
import com.callebex.tpexp.tpserver.transcation.ServerAction;

import java.sql.Connection;

import org.apache.log4j.Category;

/**
 * <p>标题: 科目管理器使用的相关逻辑</p>
 * <p>描述: 从输入参数，自动切换其逻辑</p>
 */

public class TAccountAction extends ServerAction {
    Category logger = Category.getInstance(TAccountAction.class);

    private static final String action_name = "产品.科目管理器处理";

    private static final String param_cmd = "处理命令";

    public TAccountAction() {
        super(action_name);
        // The parameter is declared here so the action can be set up with the command name it must
        // handle. Its value must match one of the two strings tested in process.
        ActionParam ap =
                new ActionParam(param_cmd, "字符串");
        ap.setDesc("与发送的命令请求一致");
        addParam(ap);
    }

    public int process(Connection con, TUserinfo userinfo, ClientRequest req,
                       ServerResponse resp, String tablename,ServerEvent svrevent) throws Exception {
        // The value comes from the action's configured parameter, not from the request.
        String cmd=getParamvalue(param_cmd);
        if (cmd.equals("TP.下载科目")){
            this.loadAccount(con,userinfo,req,resp);
        }else if (cmd.equals("TP.下载银行现金类科目")){
            this.loadBankAccount(con,userinfo,req,resp);
        }
        // The loaders have already committed or rolled back, and their errors are caught inside
        // them, so process reaches this commit and returns 0 even after a failed load.
        con.commit();
        return 0;
    }


    protected void loadAccount(Connection con,TUserinfo userinfo,ClientRequest req,ServerResponse resp)
    throws Exception {
       ParamCommand pcmd = (ParamCommand) req.commandAt(1);
       // The account set is taken from the request, not from userinfo, so the client decides which
       // set is listed.
       String accountsetid=pcmd.getValue("accountsetid");
       try{
         SqlSelect select=new SqlSelect();
         select.table=new SqlTable("t_gl_account_v");
         select.columns.add(new SqlSelectColumn("*"));
         SqlWhere where=new SqlWhere();
         select.where=where;
         where.addSubcond(new SqlWheresubcond("accountsetid","=",accountsetid,0));
         /* 加入人员科目过滤筛选 */
         AuthEnginer authengineer=AuthEnginer.getInstance();
         SqlSelect authselect=authengineer.getAccountfilter(con,userinfo);
         // A null filter means the user is not restricted by account, and all accounts of the set
         // are returned.
         if (authselect!=null){
             SqlWhereInsub insub=new SqlWhereInsub();
             insub.setColumnname("accountid");
             insub.setSubSelect(authselect);
             where.addInsub(insub);
         }
         //进尔执行,并返回2条消息
         DBTableModel dm= SqlExecHelper.doSelect(con,select);
         resp.addCommand(new StringCommand("+OK"));
         DataCommand dcmd=new DataCommand();
         dcmd.setDbmodel(dm);
         resp.addCommand(dcmd);
         con.commit();
       }catch(Exception e){
           con.rollback();
           logger.error("Error",e);
           resp.addCommand(new StringCommand("-ERROR:"+e.getMessage()));
       }
   }


   protected void loadBankAccount(Connection con,TUserinfo userinfo,ClientRequest req,ServerResponse resp)
    throws Exception {
       // This reads its input the same way as loadAccount and builds the same base query on
       // t_gl_account_v.
       ParamCommand pcmd = (ParamCommand) req.commandAt(1);
       String accountsetid=pcmd.getValue("accountsetid");
       try{
         SqlSelect select=new SqlSelect();
         select.table=new SqlTable("t_gl_account_v");
         select.columns.add(new SqlSelectColumn("*"));
         select.where.addSubcond(new SqlWheresubcond("accountsetid","=",accountsetid,0));
         //银行或现金
         SqlwhereCondgroup wheres=new SqlwhereCondgroup();
         SqlWhereORsubcond cond=new SqlWhereORsubcond("cashflag","=","2",0);
         wheres.addCond(cond);
         cond=new SqlWhereORsubcond("cashflag","=","1",0);
         wheres.addCond(cond);
         select.where.addSubcond(wheres);
         /* 加入人员科目过滤筛选 */
         SqlSelect authselect=AuthEnginer.getInstance().getAccountfilter(con,userinfo);
         // The auth filter is applied after the cashflag group, so both restrictions hold
         // together.
         if (authselect!=null){
             SqlWhereInsub insub=new SqlWhereInsub();
             insub.setColumnname("accountid");
             insub.setSubSelect(authselect);
             select.where.addInsub(insub);
         }
         //进尔执行,并返回2条消息
         DBTableModel dm= SqlExecHelper.doSelect(con,select);
         resp.addCommand(new StringCommand("+OK"));
         DataCommand dcmd=new DataCommand();
         dcmd.setDbmodel(dm);
         resp.addCommand(dcmd);
         con.commit();
       }catch(Exception e){
           con.rollback();
           logger.error("Error",e);
           resp.addCommand(new StringCommand("-ERROR:"+e.getMessage()));
       }
   }

}
