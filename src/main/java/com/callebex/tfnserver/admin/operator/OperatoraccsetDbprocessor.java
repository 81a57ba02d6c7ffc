/*
 * Serves operator/account-set administration through four command names: save an operator's set
 * list, list active account sets, list operator links, and list links by operator code. Each
 * handler takes its own connection from getConnection and commits on success. It answers "+OK",
 * plus a DataCommand when it returns data, or "-ERROR:" with the message on failure. The
 * connection is closed in finally, and errors are not rethrown. Unmatched command names return 0
 * with nothing added.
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
import com.callebex.sqlserver.sqlapi.SqlDelete;
import com.callebex.sqlserver.sqlapi.SqlSelect;
import com.callebex.sqlserver.sqlapi.SqlTable;
import com.callebex.sqlserver.sqlapi.SqlWheresubcond;
import com.callebex.sqlserver.sqlapi.SqlapiFactory;
import com.callebex.sqlserver.sqlapi.SqlapiIF;
import com.callebex.sqlserver.sqlhelper.SqlExecHelper;

import java.sql.Connection;

import org.apache.log4j.Category;

public class OperatoraccsetDbprocessor  extends RequestProcessorAdapter{
	protected Category logger = Category.getInstance(OperatoraccsetDbprocessor.class); 
	public int process(TUserinfo userinfo,  ClientRequest req,
			 ServerResponse resp) throws Exception {
		// Names are matched exactly. The last branch runs the same query as
		// OperatorToaccsetDbprocessor.
		String cmd = req.getCommand();
		if(cmd.equals("tfn:保存操作员的账套"))
		{
			onSave(req,  resp);
		}
		else if(cmd.equals("tfn:查询所有账套"))
		{
			onQuery(resp,userinfo);
		}
		else if(cmd.equals("tfn:查询操作员的账套"))
		{
			queryData(req, resp);
		}
		else if(cmd.equals("tfn:按编码查询操作员的账套"))
		{
			queryDataByCode(req,  resp);
		}
		
		 return 0;
	}
	/**
	 * Replace-all save. Command 1 carries the operator's new list as a table model and command 2
	 * carries operatorid. Every existing t_sys_operator_accountset row for that operator is
	 * deleted first, then the model is saved into the same table, with both steps under one
	 * commit.
	 */
	private void onSave(ClientRequest req, ServerResponse resp) throws Exception{
		
		Connection con = null;
		
		DataCommand dc = (DataCommand)req.commandAt(1);
		DBTableModel dm = dc.getDbmodel();
		ParamCommand pcmd = (ParamCommand)req.commandAt(2);
		String operatorid = pcmd.getValue("operatorid");
		SqlapiIF sql = SqlapiFactory.getDefault();
		
		try{
			con = getConnection();
			// replace all account sets of the operator
			SqlDelete delete = new SqlDelete();
			delete.table = new SqlTable("t_sys_operator_accountset");
			delete.where.addSubcond(new SqlWheresubcond("operatorid", "=", operatorid, 0));
			sql.execDelete(con, delete);
			
			// A null model or one with no rows skips the save. The commit then keeps only the
			// delete, leaving the operator with no rows in the table.
			if(dm!=null&&dm.getRowCount()>0)
				SqlExecHelper.doSave(con, dm, "t_sys_operator_accountset", null);		
			
			con.commit();
			
			resp.addCommand(new StringCommand("+OK"));
			}catch(Exception e){
				con.rollback();
				logger.error("error",e);
				resp.addCommand(new StringCommand("-ERROR:"+e.getMessage()));
			}finally{
				close(con);
			}
	}
	/**
	 * Lists accountsetid and accountsetname for account sets with usestatus "1", sorted by
	 * accountsetid ascending.
	 */
	private void onQuery(ServerResponse resp,TUserinfo userinfo) throws Exception{
		Connection con = null;
		try{
			con = getConnection();
			SqlSelect select = new SqlSelect("t_sys_accountset");
			select.addSelectcolumn("accountsetid");
			select.addSelectcolumn("accountsetname");
			select.where.addSubcond(new SqlWheresubcond("usestatus", "=", "1", 0));
			// An accgrpid of "0" sees every active set; any other value limits the list to that
			// accgrpid. Example: accgrpid "3" adds accgrpid = "3" to the where clause.
			if(!"0".equals(userinfo.getAccgrpid()))
			select.where.addSubcond(new SqlWheresubcond("accgrpid", "=", userinfo.getAccgrpid(), 1));
			select.orderAsc("accountsetid");
			DBTableModel dm = SqlExecHelper.doSelect( 
					   con,
					   select);
			
			DataCommand dc = new    DataCommand();
		    dc.setDbmodel(dm);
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
	/**
	 * Reads all columns of t_sys_operator_accountset_v; the source parameter decides whether the
	 * query is filtered.
	 */
	private void queryData(ClientRequest req, ServerResponse resp) throws Exception {
		ParamCommand pcmd = (ParamCommand)req.commandAt(1);
		String operatorid = pcmd.getValue("operatorid");
		String source = pcmd.getValue("source");
		Connection con = null;
		try{
			con = getConnection();
			SqlSelect select = new SqlSelect("t_sys_operator_accountset_v");
			select.addSelectcolumn("*");
			// Only source "1" filters by operatorid. Any other value, including a missing one,
			// returns every row of the view.
			if("1".equals(source))
			select.where.addSubcond(new SqlWheresubcond("operatorid", "=", operatorid, 0));
			DBTableModel dm = SqlExecHelper.doSelect( 
					   con,
					   select);
			DataCommand dc = new    DataCommand();
		    dc.setDbmodel(dm);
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
	/**
	 * Returns all view columns for rows whose operatorcode equals the given code, with the same
	 * reply and error handling as the other handlers.
	 */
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
