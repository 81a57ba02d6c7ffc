/*
 * Saves or deletes rows of a single table, one transaction per request. process sends requests to
 * doSaveData or doDeleteData by exact command text and passes other commands to the superclass.
 * Each handler reads its parameters from the ParamCommand at request position 1 and wraps its work
 * in overridable before and after hooks that share the connection and a fresh ParamCommand. It
 * commits on success; on any exception it rolls back, logs and replies with a -Error string.
 */
package com.callebex.smartserver.processor;

import com.callebex.np.auth.TUserinfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ResultCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.npserver.server.RequestProcessorAdapter;
import com.callebex.sqlserver.sqlapi.SqlDelete;
import com.callebex.sqlserver.sqlapi.SqlTable;
import com.callebex.sqlserver.sqlapi.SqlapiFactory;
import com.callebex.sqlserver.sqlhelper.SqlExecHelper;

import java.sql.Connection;

/**
 * ST=Single Table 单表数据保存处理
 *   如果从命令判定为单表保存
 *      DBTABLEMODEL  (表名与视图)
 *      执行保存处理： SqlExecHelper.doSave
 *      返回插入数据的主键值
 *   如果是删除命令
 *      按主键值删除 
 */
public class SmartSTSaveProcessor extends RequestProcessorAdapter{
    
    public int process(TUserinfo userinfo, ClientRequest req, ServerResponse resp)throws Exception{
        String cmd=req.getCommand();
        if(cmd.equals(this.getSmartSaveCommand()))
            return this.doSaveData(userinfo,req,resp);
        if(cmd.equals(this.getSmartDeleteCommand()))
            return this.doDeleteData(userinfo,req,resp);
        return super.process(userinfo, req, resp);
    }

    /**
     * Expects the table and view names at request position 1 and the rows to save at position 2. A
     * nonzero result code from doSave is turned into an exception, so it takes the same rollback
     * path as any other failure.
     */
    private int doSaveData(TUserinfo userinfo, ClientRequest req, ServerResponse resp)throws Exception{
        Connection con=null;
        try{
            con=this.getConnection();
            ParamCommand pc=(ParamCommand)req.commandAt(1);
            DataCommand dc= (DataCommand)req.commandAt(2);
            String tablename=pc.getValue("tablename");
            String viewname=pc.getValue("viewname");
            DBTableModel dbmodel= dc.getDbmodel();
            ParamCommand spc=new ParamCommand();
            this.onSaveBefore(con,userinfo,req,resp,dbmodel,spc);
            ResultCommand rc=SqlExecHelper.doSave(con,dbmodel,tablename,viewname);
            if(rc.getResult()!=0)
                throw new Exception("保存失败，"+rc.getMessage());
            // The line results are written back into the model before onSaveAfter runs, so the
            // hook works on the model updated from the save.
            dbmodel.setResultByTmppkid(rc.getLineresults());
            this.onSaveAfter(con,userinfo,req,resp,dbmodel,spc);
            resp.addCommand(new StringCommand("+OK"));
            resp.addCommand(rc);
            con.commit();
        }
        catch(Exception e){
            if(con!=null)
                con.rollback();
            logger.error(e);
            resp.addCommand(new StringCommand("-Error:"+e.getMessage()));
        }
        finally{
            if(con!=null)
                con.close();
        } 
        return 0;
    }

    /**
     * Deletes the rows whose pkcolname column equals pkvalue. The hooks receive only the key
     * value, not the table name.
     */
    private int doDeleteData(TUserinfo userinfo, ClientRequest req, ServerResponse resp)throws Exception{
        Connection con=null;
        try{
            con=this.getConnection();
            ParamCommand pc=(ParamCommand)req.commandAt(1);
            String tablename=pc.getValue("tablename");
            String pkcolname=pc.getValue("pkcolname");
            String pkvalue=pc.getValue("pkvalue");
            ParamCommand spc=new ParamCommand();
            this.onDeleteBefore(con,userinfo,req,resp,pkvalue,spc);
            SqlDelete delete=new SqlDelete();
            delete.table=new SqlTable(tablename);
            delete.where(pkcolname,pkvalue);
            SqlapiFactory.getDefault().execDelete(con,delete);
            this.onDeleteAfter(con,userinfo,req,resp,pkvalue,spc);
            resp.addCommand(new StringCommand("+OK"));
            con.commit();
        }
        catch(Exception e){
            if(con!=null)
                con.rollback();
            logger.error(e);
            resp.addCommand(new StringCommand("-Error:"+e.getMessage()));
        }
        finally{
            if(con!=null)
                con.close();
        } 
        return 0;
    }

   
    
    //
    // 以下参数可以在子类中覆盖
    //
    protected String getSmartSaveCommand(){
        // process matches these strings exactly; overriding them binds the same handlers to other
        // commands.
        return "Smart:单表元件数据保存";
    }
    
    protected String getSmartDeleteCommand(){
        return "Smart:单表元件数据删除";
    }
    
    /**
     * The default hooks are empty. Because they share the handler's connection, their SQL commits
     * or rolls back with the save or delete, and an exception they throw turns the reply into
     * -Error.
     */
    protected void onSaveBefore(Connection con,TUserinfo userinfo,ClientRequest req,ServerResponse resp,
    DBTableModel dbmodel,ParamCommand pc) throws Exception{
    
    }
    
    protected void onSaveAfter(Connection con,TUserinfo userinfo,ClientRequest req,ServerResponse resp,
    DBTableModel dbmodel,ParamCommand pc) throws Exception{
    
    }
    
    protected void onDeleteBefore(Connection con,TUserinfo userinfo,ClientRequest req,ServerResponse resp,
    String pkid,ParamCommand pc)throws Exception{
    
    }
    
    protected void onDeleteAfter(Connection con,TUserinfo userinfo,ClientRequest req,ServerResponse resp,
    String pkid,ParamCommand pc)throws Exception{
    
    }
}
