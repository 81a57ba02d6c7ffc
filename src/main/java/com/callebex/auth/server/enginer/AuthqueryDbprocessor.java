/*
 * Answers three authorization queries, chosen by command name: whether the user holds a named
 * operation right, the value of a named data right, and the full table of the user's operation
 * rights. process picks a handler. Each handler borrows a database connection, asks the
 * AuthEnginer singleton, and closes the connection in finally. It writes "+OK" with its result, or
 * a "-ERROR:" string command with the message of any exception.
 */
package com.callebex.auth.server.enginer;

import com.callebex.np.auth.TUserinfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.npserver.server.RequestProcessorAdapter;

import java.sql.Connection;
import java.sql.SQLException;

public class AuthqueryDbprocessor extends RequestProcessorAdapter {

	@Override
	public int process(TUserinfo userinfo, ClientRequest req, ServerResponse resp) throws Exception {
		// An unknown command returns -1 and writes nothing to the response. A recognised command
		// runs its handler and then returns whatever the base adapter's process returns.
		String cmd = req.getCommand();
		if (cmd.equals("平台:查询操作授权")) {
			this.getOperateauth(userinfo, req, resp);
		} else if (cmd.equals("平台:查询数据授权")) {
			this.getDataauth(userinfo, req, resp);
		} else if (cmd.equals("平台:查询一个用户所有操作授权")) {
			this.getAllOperateauth(userinfo, req, resp);
    	} else {
			return -1;
		}
		return super.process(userinfo, req, resp);
	}
	private void getAllOperateauth(TUserinfo userinfo, ClientRequest req,
			ServerResponse resp) {
		Connection con = null;
        try{
        	con=this.getConnection();
        	DBTableModel dm=AuthEnginer.getInstance().getAllOperateauth(con,userinfo);
        	resp.addCommand(new StringCommand("+OK"));
    		// When the engine returns null, the reply carries only "+OK" and no data command, so
    		// clients must cope with a missing table.
    		if (dm!=null){
    			DataCommand dcm = new DataCommand();
    			dcm.setDbmodel(dm);
    			resp.addCommand(dcm);
    		}
        }catch(Exception e){
    		logger.error("error",e);
    		resp.addCommand(new StringCommand("-ERROR:" + e.getMessage()));
    		return;
    	}
    	finally{
    		if (con!=null){
    			try {
            		con.close();
    			} catch (SQLException e) {
    			}
    		}
    	}
	}
	private void getOperateauth(TUserinfo userinfo, ClientRequest req, ServerResponse resp) {
		Connection con = null;
		try{
			con=this.getConnection();
			// The request's second command must be a ParamCommand carrying "authname"; any other
			// type fails the cast and is reported back as "-ERROR:".
			ParamCommand pcmd=(ParamCommand)req.commandAt(1);
			String authname=pcmd.getValue("authname");
			boolean ret=AuthEnginer.getInstance().getOperateauth(con,authname,userinfo);
			ParamCommand rpcmd=new ParamCommand();
			// The boolean is sent as text under the key authitemvalue: "1" when granted, "0"
			// otherwise.
			rpcmd.addParam("authitemvalue", ret?"1":"0");
			resp.addCommand(new StringCommand("+OK"));
			resp.addCommand(rpcmd);
		}catch(Exception e){
			logger.error("error",e);
			resp.addCommand(new StringCommand("-ERROR:" + e.getMessage()));
			return;
		}
		finally{
			if (con!=null){
				try {
					con.close();
				} catch (SQLException e) {
				}
			}
			
		}
		
	}
	private void getDataauth(TUserinfo userinfo, ClientRequest req,ServerResponse resp) {
		Connection con = null;
		try{
			con =this.getConnection();
			ParamCommand pcmd=(ParamCommand)req.commandAt(1);
			String authname=pcmd.getValue("authname");
			String value=AuthEnginer.getInstance().getAuthitemvalues(con,userinfo, authname);
			// Maps the data right name to the parameter code that isusedataauth checks, e.g.
			// "按部门编码授权" becomes "AG.05".
			String parmcode="";
			if (authname.equals("按科目编码授权")){
				parmcode="AG.03";
			}else if (authname.equals("按单位编码授权")){
				parmcode="AG.04";
			}else if (authname.equals("按部门编码授权")){
				parmcode="AG.05";
			}else if (authname.equals("按货品编码授权")){
				parmcode="AG.06";
			}else if (authname.equals("按项目编码授权")){
				parmcode="AG.07";
			}else if (authname.equals("按职员编码授权")){
				parmcode="AG.08";
			}
			if (!AuthEnginer.getInstance().isusedataauth(con,parmcode,userinfo.getAccountsetid())||AuthEnginer.getInstance().issysoper(con,userinfo))
				value="null";//未启用数据授权或者是系统操作员，授权值取字符串"null"，不受相关数据的限制
			else{
			    // The data right is in force but has no stored value, so "NOAUTH" is sent; clients
			    // can tell this apart from the unrestricted "null".
			    if(value==null||value.length()==0){
			    	value="NOAUTH";
			    }
			}
				
			ParamCommand rpcmd=new ParamCommand();
			rpcmd.addParam("authitemvalue", value);
			resp.addCommand(new StringCommand("+OK"));
			resp.addCommand(rpcmd);
		}catch(Exception e){
			logger.error("error",e);
			resp.addCommand(new StringCommand("-ERROR:" + e.getMessage()));
			return;
		}
		finally{
			if (con!=null){
				try {
					con.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		
	}

}
