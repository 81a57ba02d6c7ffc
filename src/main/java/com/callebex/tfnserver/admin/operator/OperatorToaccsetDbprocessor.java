/*
 * Handles "tfn:按编码查询操作员的账套" by looking up an operator's account sets by operator code in the view
 * t_sys_operator_accountset_v. It replies "+OK" plus the result table in a DataCommand, or
 * "-ERROR:" with the message on failure. It takes its own connection and closes it in finally. Any
 * other command name returns 0 with nothing added.
 */
package com.callebex.tfnserver.admin.operator;

import com.callebex.np.auth.TUserinfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.npserver.server.RequestProcessorAdapter;
import com.callebex.sqlserver.sqlapi.SqlSelect;
import com.callebex.sqlserver.sqlapi.SqlWheresubcond;
import com.callebex.sqlserver.sqlhelper.SqlExecHelper;

import java.sql.Connection;

import org.apache.log4j.Category;

public class OperatorToaccsetDbprocessor  extends RequestProcessorAdapter{
	protected Category logger = Category.getInstance(OperatorToaccsetDbprocessor.class); 
	public int process(TUserinfo userinfo,  ClientRequest req,
			 ServerResponse resp) throws Exception {
		// Dispatch uses the request's command name, not a command carried inside the request.
		String cmd = req.getCommand();		
		if(cmd.equals("tfn:按编码查询操作员的账套"))
		{
			queryDataByCode(req,  resp);
		}		
		 return 0;
	}
	private void queryDataByCode(ClientRequest req, ServerResponse resp) throws Exception {
		ParamCommand pcmd = (ParamCommand)req.commandAt(1);
		String operatorcode = pcmd.getValue("operatorcode");
		Connection con = null;
		try{
			con = getConnection();
			SqlSelect select = new SqlSelect("t_sys_operator_accountset_v");
			select.addSelectcolumn("*");
			select.where.addSubcond(new SqlWheresubcond("operatorcode", "=", operatorcode, 1));
			DBTableModel dm = SqlExecHelper.doSelect( 
					   con,
					   select);
			
			DataCommand dc = new    DataCommand();
		    dc.setDbmodel(dm);
			// The commit ends the read's transaction before finally closes the connection.
			con.commit();
			resp.addCommand(new StringCommand("+OK"));
			resp.addCommand(dc);		
		}catch(Exception e){
			con.rollback();
			logger.error("error",e);
			resp.addCommand(new StringCommand("-ERROR:"+e.getMessage()));
		}finally{
			close(con);
		}
		}
}
