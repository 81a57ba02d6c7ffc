/*
 * Marks a single record as void (作废) on request and tells the client whether it worked. process
 * reads the table, key column, key value, flag column and an optional expression from the second
 * request command, then checks the names. It then loads the row with getInvalidDbmodel and
 * evaluates the expression on it with getExprResult. Only if the row exists and the expression
 * does not yield "1" does onInvalid set the flag column to "1". Everything runs on the caller's
 * connection and is committed or rolled back here.
 */
package com.callebex.tfnserver.action;

import com.callebex.np.auth.TUserinfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.sqlserver.sqlapi.SqlSelect;
import com.callebex.sqlserver.sqlapi.SqlTable;
import com.callebex.sqlserver.sqlapi.SqlUpdate;
import com.callebex.sqlserver.sqlapi.SqlUpdateColumnvalue;
import com.callebex.sqlserver.sqlapi.SqlWheresubcond;
import com.callebex.sqlserver.sqlapi.SqlapiFactory;
import com.callebex.sqlserver.sqlhelper.SqlExecHelper;
import com.callebex.tpexp.tpclient.actionsetup.ServerEvent;
import com.callebex.tpexp.tpclient.expr.Exprcalcer;
import com.callebex.tpexp.tpserver.transcation.ServerAction;

import java.sql.Connection;

import org.apache.log4j.Category;

/**
 * <p>标题: 做废单据Action</p>
 * <p>描述:
 *   处理作废数据记录的逻辑</p>
 */

public class InvalidAction extends ServerAction {
    Category logger = Category.getInstance(this.getClass());

    private static final String action_name = "产品.作废数据记录";

    public InvalidAction() {
        super(action_name);
    }

    public int process(Connection con, TUserinfo userinfo, ClientRequest req,
                           ServerResponse resp, String tablename, ServerEvent svrevent) throws Exception {
            // The parameters are expected in the second command (index 1) of the request; a
            // different command type there makes this cast throw before the try, so no rollback or
            // error reply happens in that case.
            ParamCommand pc=(ParamCommand) req.commandAt(1);
        try {
            String table_name=pc.getValue("tablename");//表名
            String seqid=pc.getValue("seqid"); //顺序ID
            String pkcolname=pc.getValue("pkcolname"); //主键列名
            String invalidname=pc.getValue("invalidname"); //无效标志列名
            String expr=pc.getValue("expr"); //能否禁止的表达式
            // 表名与列名不能作为参数传入，只接受普通的标识符
            for (String name : new String[] {table_name, pkcolname, invalidname}) {
              // Names must start with a letter or underscore and may then contain letters, digits,
              // _, $, # and dots. For example "dbo.t_bill" passes, while "1abc" or "t x" is
              // rejected and null is rejected too.
              if (name == null || !name.matches("[A-Za-z_][A-Za-z0-9_$#.]*"))
                throw new Exception("表名或列名不合法：" + name);
            }
            DBTableModel dm=this.getInvalidDbmodel(con,table_name,pkcolname,seqid);
            // A missing or empty result means no row has this key, so nothing is voided.
            if (dm==null || dm.getRowCount()==0)
              throw new Exception("服务器没有找到要作废的数据！");
            String result=this.getExprResult(expr,dm);
            // Any result other than "1", including "" for an empty expression, lets the voiding go
            // ahead.
            if (result.equals("1"))
               throw new Exception("禁止作废！");
            this.onInvalid(con,table_name,pkcolname,seqid,invalidname);
           con.commit();
           resp.addCommand(new StringCommand("+OK"));
          return 0;
        }catch(Exception e){
           con.rollback();
           logger.error(e);
           resp.addCommand(new StringCommand("-Error:"+e.getMessage()));
           throw e;
        }
    }
    /*
       取数据model
    */
    private DBTableModel getInvalidDbmodel(Connection con,String tablename,String pkcolname,String seqid) throws Exception {
        SqlSelect select=new SqlSelect(tablename);
        select.addSelectcolumn("*");
        select.where.addSubcond(new SqlWheresubcond(pkcolname,"=",seqid,0));
        // The select is flagged for update, so the row is read within the same transaction that
        // onInvalid later updates.
        select.setForupdate(true);
        return SqlExecHelper.doSelect(con,select);
    }

    private String getExprResult(String expr,DBTableModel dm) throws Exception{
      if (expr==null || expr.length()==0) return "";
      Exprcalcer calcer=new Exprcalcer(dm);
      String result="";
          try{
            // The expression is evaluated against row 0, the only row expected for a primary-key
            // match.
            result=calcer.calc(0,expr);
          }catch(Exception e){
            logger.error( "解析公式出错："+expr);
            // The parser's own exception is replaced by one that names the expression that failed.
            throw new Exception("解析公式出错："+expr);
          }
       return result;
    }

    private void onInvalid(Connection con,String tablename,String pkcolname,String seqid,String invalidname) throws Exception {
     SqlUpdate update=new SqlUpdate();
     update.table=new SqlTable(tablename);
     // The flag is always written as the string "1", whatever the column's type.
     update.addColumnvalue(new SqlUpdateColumnvalue(invalidname,"1",0));
     update.where.addSubcond(new SqlWheresubcond(pkcolname,"=",seqid,0));
     SqlapiFactory.getDefault().execUpdate(con,update);
    }

}
