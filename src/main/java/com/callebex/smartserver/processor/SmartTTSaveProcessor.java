/*
 * Supplies the command text and the processing step for a SmartBaseProcessor. onProcess saves the
 * model from request position 2 into the table and view named at position 1, runs two empty
 * overridable hooks around the save, then commits and replies.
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
import com.callebex.sqlserver.sqlhelper.SqlExecHelper;

import java.sql.Connection;

/**
 * 树状结构数据保存处理
 *   命令:"Smart:树状结构数据保存" 
 *   参数
 *      tablename:表名
 *      viewname:视图
 *      保存数据 DataCommand
 *
 */
public class SmartTTSaveProcessor extends SmartBaseProcessor{

    protected String getSmartCommand(){
        return "Smart:树状结构数据保存";
    }

    protected void onProcess(Connection con,TUserinfo userinfo,ClientRequest req,ServerResponse resp)throws Exception{
        ParamCommand pc=(ParamCommand)req.commandAt(1);
        String tablename=pc.getValue("tablename");
        String viewname=pc.getValue("viewname");
        DataCommand dc= (DataCommand)req.commandAt(2);
        DBTableModel savedm=dc.getDbmodel();
        this.onBeforeSave(con,savedm,userinfo);
        // The ResultCommand is sent back unchanged after +OK, so the client reads the save outcome
        // from it. onProcess catches nothing, so exceptions from the save or the hooks leave to
        // its caller before the commit.
        ResultCommand rc=SqlExecHelper.doSave(con,savedm,tablename,viewname);
        this.onAfterSave(con,savedm,userinfo);
        con.commit();
        resp.addCommand(new StringCommand("+OK"));
        resp.addCommand(rc);  
    }

    /**
     * Both hooks get the same connection and model as the save, so any SQL they run is committed
     * together with it.
     */
    protected void onBeforeSave(Connection con,DBTableModel savedm,TUserinfo userinfo)throws Exception{}
    protected void onAfterSave(Connection con,DBTableModel savedm,TUserinfo userinfo)throws Exception{}
}
