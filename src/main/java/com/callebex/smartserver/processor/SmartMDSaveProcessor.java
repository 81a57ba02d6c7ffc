/*
 * Handles master/detail save and delete requests for two related tables, one database transaction
 * per request. process compares the request command with three overridable command strings and
 * hands the request to the save, master-delete or detail-delete handler; any other command goes to
 * the superclass. Each handler takes a connection from getConnection and reads its parameters from
 * the ParamCommand at request position 1. It then does its SQL work and commits, or on any
 * exception rolls back, logs and replies "-Error:" with the message, and it closes the connection
 * in every case. Empty protected hooks run around each step; they share that connection and a
 * fresh per-request ParamCommand, so an exception from a hook undoes the whole transaction.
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
import com.callebex.sqlserver.sqlapi.SqlSelect;
import com.callebex.sqlserver.sqlapi.SqlTable;
import com.callebex.sqlserver.sqlapi.SqlWheresubcond;
import com.callebex.sqlserver.sqlapi.SqlapiFactory;
import com.callebex.sqlserver.sqlhelper.SqlExecHelper;

import java.sql.Connection;

public class SmartMDSaveProcessor extends RequestProcessorAdapter{
   
    /**
     * Matching uses String.equals on the exact command text, so a subclass that overrides one of
     * the getters changes which requests reach that handler.
     */
    public int process(TUserinfo userinfo, ClientRequest req, ServerResponse resp)throws Exception{
        String cmd=req.getCommand();
        if(cmd.equals(this.getSmartSaveCommand()))
            return this.doSaveData(userinfo,req,resp);
        if(cmd.equals(this.getSmartDeleteMasterCommand()))
            return this.doDeleteMasterData(userinfo,req,resp);
        if(cmd.equals(this.getSmartDeleteDetailCommand()))
            return this.doDeleteDetailData(userinfo,req,resp);
        return super.process(userinfo, req, resp);
    }

    /**
     * Expects parameters at request position 1, master rows at 2 and detail rows at 3. Returns 0
     * whether or not the save succeeded: the client reads either +OK followed by the master and
     * detail ResultCommands, or a -Error string.
     */
    private int doSaveData(TUserinfo userinfo, ClientRequest req, ServerResponse resp)throws Exception{
        Connection con=null;
        try{
            con=this.getConnection();
            ParamCommand pc=(ParamCommand)req.commandAt(1);
            DataCommand mdc=(DataCommand)req.commandAt(2);
            DataCommand ddc=(DataCommand)req.commandAt(3);
            String mastertable=pc.getValue("mastertable");
            String masterview=pc.getValue("masterview");
            String detailtable=pc.getValue("detailtable");
            String detailview=pc.getValue("detailview");            
            String masterpkcolname=pc.getValue("masterpkcolname");
            DBTableModel masterdbmodel=mdc.getDbmodel();
            DBTableModel detaildbmodel=ddc.getDbmodel();
            ParamCommand spc=new ParamCommand();
            ResultCommand masterrc=null;
            ResultCommand detailrc=null;
            // Only the first master row's status is inspected. Any status other than 0, 1 or 2
            // runs neither branch, so nothing is saved before the commit.
            int masterrow=0;
            // status 1: new master, save master first; status 2 or 0: modified or unchanged master, save details first
            if(masterdbmodel.getdbStatus(masterrow)==1){
                // The hook runs before any row is written, so it can still change either model or
                // put values into spc for onSaveAfter.
                this.onSaveBefore(con,userinfo,req,resp,masterdbmodel,detaildbmodel,spc);
                masterrc=SqlExecHelper.doSave(con,masterdbmodel,mastertable,masterview);
                if(masterrc.getResult()!=0)
                    throw new Exception("总单保存失败，"+masterrc.getMessage());
                // The new master key is read from the first line result at the pk column's model
                // index. For example, with the pk at column 0 and a first line result of ["1001",
                // ...], masterid becomes "1001".
                int index=masterdbmodel.getColumnindex(masterpkcolname);
                String masterid=masterrc.getLineresult(0).elementAt(index);
                String detailmasterid="";
                int row=0;
                while(row<detaildbmodel.getRowCount()){
                    detailmasterid=detaildbmodel.getItemValue(row,masterpkcolname);
                    // Only detail rows whose master key is null or empty receive the new id; rows
                    // that already name a master keep their value. With masterid "1001", a detail
                    // holding "" becomes "1001", while one holding "900" stays "900".
                    if(detailmasterid==null||detailmasterid.length()==0){
                        detaildbmodel.setItemValue(row,masterpkcolname,masterid);
                    }
                    row++;
                }
                detailrc=SqlExecHelper.doSave(con,detaildbmodel,detailtable,detailview);
                if(detailrc.getResult()!=0)
                    throw new Exception("细单保存失败，"+detailrc.getMessage());

                // The line results are written back into both models only after both saves
                // succeeded, so onSaveAfter works on models updated from the save results.
                masterdbmodel.setResultByTmppkid(masterrc.getLineresults());
                detaildbmodel.setResultByTmppkid(detailrc.getLineresults());
                this.onSaveAfter(con,userinfo,req,resp,masterdbmodel,detaildbmodel,masterid,spc);
            }
            else if(masterdbmodel.getdbStatus(masterrow)==2||masterdbmodel.getdbStatus(masterrow)==0){
                this.onSaveBefore(con,userinfo,req,resp,masterdbmodel,detaildbmodel,spc);
                // An existing master already has its key, so details can go first. A detail
                // failure throws before the master is touched, and if the master save fails
                // afterwards, the rollback also undoes the detail writes.
                detailrc=SqlExecHelper.doSave(con,detaildbmodel,detailtable,detailview);
                if(detailrc.getResult()!=0)
                    throw new Exception("细单保存失败，"+detailrc.getMessage());
                masterrc=SqlExecHelper.doSave(con,masterdbmodel,mastertable,masterview);
                if(masterrc.getResult()!=0)
                    throw new Exception("总单保存失败，"+masterrc.getMessage());
                int index=masterdbmodel.getColumnindex(masterpkcolname);
                String masterid=masterrc.getLineresult(0).elementAt(index);

                masterdbmodel.setResultByTmppkid(masterrc.getLineresults());
                detaildbmodel.setResultByTmppkid(detailrc.getLineresults());
                this.onSaveAfter(con,userinfo,req,resp,masterdbmodel,detaildbmodel,masterid,spc);
            }
            con.commit();
            resp.addCommand(new StringCommand("+OK"));
            resp.addCommand(masterrc);
            resp.addCommand(detailrc);
        }
        catch(Exception e){
            // con is still null only when getConnection itself threw; in that case rollback and
            // close are skipped.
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
     *  删除指定的明细
     */
    private int doDeleteDetailData(TUserinfo userinfo, ClientRequest req, ServerResponse resp)throws Exception{
        // Deletes one detail row by its key and can refuse to delete the last detail of its
        // master. Position 1 supplies the detail table, the detail pk column and value,
        // allownodtl, the master pk column and a fallback master pk value.
        Connection con=null;
        try{
            con=this.getConnection();
            ParamCommand pc=(ParamCommand)req.commandAt(1);
            String detailtable=pc.getValue("detailtable");
            String detailpkcolname=pc.getValue("detailpkcolname");
            String detailpkid=pc.getValue("detailpkid");
            String allownodtl=pc.getValue("allownodtl");        //是否允许删除后没有明细
            String masterpkcolname=pc.getValue("masterpkcolname");
            String masterpkid=pc.getValue("masterpkid");
            ParamCommand spc=new ParamCommand();
            //总单主键取自要删除的明细，找不到明细时用请求中的masterpkid
            SqlSelect sd = new SqlSelect(detailtable);
            sd.addSelectcolumn(masterpkcolname);
            sd.where(detailpkcolname, detailpkid);
            DBTableModel dd = SqlExecHelper.doSelect(con,sd);
            if(dd.getRowCount()>0)
                masterpkid=dd.getItemValue(0,masterpkcolname);
            //
            //1)不允许删除时，检查是否有明细剩余
            //
            if(!allownodtl.equals("1")){
                SqlSelect sc = new SqlSelect(detailtable);
                sc.addSelectcolumn("*");
                sc.where.addSubcond(new SqlWheresubcond(masterpkcolname,"=",masterpkid,0));
                sc.setForupdate(true);
                DBTableModel dm = SqlExecHelper.doSelect(con,sc);
                if(dm != null && dm.getRowCount()==1){
                    throw new Exception("删除后将没有明细，不允许删除!");
                }
            }
            //
            //2)删除明细记录
            //
            this.onDeleteDetailBefore(con,userinfo,req,resp,detailpkid,spc);
            // The delete and both hooks run in the same transaction as the check, so an exception
            // from a hook also undoes the delete.
            SqlDelete delete=new SqlDelete();
            delete.table=new SqlTable(detailtable);
            delete.where(detailpkcolname, detailpkid);
            SqlapiFactory.getDefault().execDelete(con, delete);
            this.onDeleteDetailAfter(con,userinfo,req,resp,detailpkid,spc);
            con.commit();
            resp.addCommand(new StringCommand("+OK"));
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
     *  删除指定的总单信息，包括明细
     */
    private int doDeleteMasterData(TUserinfo userinfo, ClientRequest req, ServerResponse resp)throws Exception{
        // Deletes a master row after every detail row that refers to it. The detail hooks run once
        // per detail, and the master hooks run around the whole cascade.
        Connection con=null;
        try{
            con=this.getConnection();
            ParamCommand pc=(ParamCommand)req.commandAt(1);
            String mastertable=pc.getValue("mastertable");
            String detailtable=pc.getValue("detailtable");
            String masterpkcolname=pc.getValue("masterpkcolname");
            String masterpkid=pc.getValue("masterpkid");
            String detailpkcolname=pc.getValue("detailpkcolname");
            ParamCommand spc=new ParamCommand();
            //
            //1)删除总单
            //
            this.onDeleteMasterBefore(con,userinfo,req,resp,masterpkid,spc);
            //
            //1-1)删除明细记录
            //
            SqlSelect sc = new SqlSelect(detailtable);
            sc.addSelectcolumn("*");
            sc.where.addSubcond(new SqlWheresubcond(masterpkcolname,"=",masterpkid,0));
            // All columns are selected so that detailpkcolname can be read from each row. A null
            // or empty result skips the loop, and only the master is deleted.
            DBTableModel detaildm = SqlExecHelper.doSelect(con,sc);
            if(detaildm != null && detaildm.getRowCount() > 0){
                for(int i=0; i<detaildm.getRowCount(); i++){
                    // Each detail is deleted by its own key so that the detail hooks receive each
                    // detail id. For details "a" and "b", the calls run: before a, delete a, after
                    // a, then before b, delete b, after b.
                    String dtlpkid=detaildm.getItemValue(i,detailpkcolname);
                    this.onDeleteDetailBefore(con,userinfo,req,resp,dtlpkid,spc);
                    SqlDelete delete=new SqlDelete();
                    delete.table=new SqlTable(detailtable);
                    delete.where(detailpkcolname, dtlpkid);
                    SqlapiFactory.getDefault().execDelete(con, delete);
                    this.onDeleteDetailAfter(con,userinfo,req,resp,dtlpkid,spc);
                }
            }
            //
            //1-2)删除总单
            //
            SqlDelete delete=new SqlDelete();
            delete.table=new SqlTable(mastertable);
            delete.where(masterpkcolname, masterpkid);
            SqlapiFactory.getDefault().execDelete(con, delete);
            this.onDeleteMasterAfter(con,userinfo,req,resp,masterpkid,spc);
            con.commit();
            resp.addCommand(new StringCommand("+OK"));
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
        // These are the exact texts that process compares against; a subclass overrides them to
        // serve other commands with the same handlers.
        return "Smart:总单细目数据保存";
    }    

    protected String getSmartDeleteMasterCommand(){
        return "Smart:总单元件数据删除";
    }
    
    protected String getSmartDeleteDetailCommand(){
        return "Smart:细单元件数据删除";
    }
    
    /**
     * The default hooks do nothing. They receive the open connection, so their SQL is committed or
     * rolled back with the handler's work, and throwing from one turns the reply into -Error.
     */
    protected void onSaveBefore(Connection con,TUserinfo userinfo,ClientRequest req,ServerResponse resp,
    DBTableModel masterdbmodel,DBTableModel detaildbmodel,ParamCommand pc) throws Exception{
    
    }
    
    protected void onSaveAfter(Connection con,TUserinfo userinfo,ClientRequest req,ServerResponse resp,
    DBTableModel masterdbmodel,DBTableModel detaildbmodel,String masterid,ParamCommand pc) throws Exception{
    
    }
    
    protected void onDeleteMasterBefore(Connection con,TUserinfo userinfo,ClientRequest req,ServerResponse resp,
    String masterpkid,ParamCommand pc) throws Exception{
    
    }
    
    /**
     * Called from the single-detail delete and once per detail during a master delete; an override
     * can check req.getCommand() to tell the two cases apart.
     */
    protected void onDeleteDetailBefore(Connection con,TUserinfo userinfo,ClientRequest req,ServerResponse resp,
    String detailid,ParamCommand pc) throws Exception{
    
    }
    
    protected void onDeleteMasterAfter(Connection con,TUserinfo userinfo,ClientRequest req,ServerResponse resp,
    String masterpkid,ParamCommand pc) throws Exception{
    
    }
    
    protected void onDeleteDetailAfter(Connection con,TUserinfo userinfo,ClientRequest req,ServerResponse resp,
    String detailid,ParamCommand pc) throws Exception{
    
    }    
    
}
