/*
 * Saves edited authorization rows for one operator or group: request command 1 carries the edited
 * model and command 2 the parameters. Existing rows are first deleted for each category item named
 * in the parameters, and then the model is saved on the same connection. On success the action
 * commits and replies "+OK" followed by the save's ResultCommand. Any exception is logged and
 * rolled back, which also undoes the deletes, and the reply becomes "-ERROR:" plus the message.
 */
package com.callebex.auth.server.enginer.authaction;

import com.callebex.np.auth.TUserinfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ResultCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.sqlserver.sqlapi.SqlDelete;
import com.callebex.sqlserver.sqlapi.SqlTable;
import com.callebex.sqlserver.sqlapi.SqlWheresubcond;
import com.callebex.sqlserver.sqlapi.SqlapiFactory;
import com.callebex.sqlserver.sqlapi.SqlapiIF;
import com.callebex.tpexp.tpclient.actionsetup.ServerEvent;
import com.callebex.tpexp.tpserver.transcation.ServerAction;

import java.sql.Connection;

import org.apache.log4j.Category;

public class AuthSaveAction extends ServerAction{
	private static final String acton = "SYS:保存授权";
	Category logger=Category.getInstance(this.getClass());
	public AuthSaveAction() {
		super(acton);
		
	}

	@Override
	public int process(Connection con, TUserinfo userinfo, ClientRequest req, ServerResponse resp, String table,
			ServerEvent svrevent) throws Exception {
		// Commands must arrive in this order: index 1 a DataCommand and index 2 a ParamCommand; a
		// different layout fails the casts before the try block.
		DataCommand dcmd = (DataCommand)req.commandAt(1);
		DBTableModel dm = dcmd.getDbmodel();
		ParamCommand authparm =(ParamCommand)req.commandAt(2);
		String source = authparm.getValue("source");
		String tabledoc="";
		String colname="";
		// source "1" targets operator rights and "2" group rights; the same table and column are
		// used for both the deletes and the save.
		if(source.equals("1")){
			tabledoc = "t_operator_auth";
			colname ="operatorid";
		}else if(source.equals("2")){
			tabledoc ="nfn_group_auth";
			colname = "groupid";
		}
		
		ResultCommand resultcmd=null;
		try{
			SqlapiIF sql = SqlapiFactory.getDefault();		
			
			// The deletes run first and inside the try block, so the saved model replaces the
			// named items within one transaction, and a failed save rolls them back.
			deleteHistoryAuthRecord(authparm, con, tabledoc, sql,colname);
			
			// When no model is sent, only the deletes are committed.
			if(dm!=null){
				dm.getRowCount();
				resultcmd=sql.saveDbmodel(con, dm, tabledoc, tabledoc);
			}
			
			con.commit();
			resp.addCommand(new StringCommand("+OK"));
			resp.addCommand(resultcmd);
		}catch(Exception e){
			logger.error("error",e);
			con.rollback();
			resp.addCommand(new StringCommand("-ERROR:"+e.getMessage()));
		}
		return 0;
	}

	/**
	 * Reads nine category parameters and, for each one that is neither null nor empty, deletes the
	 * rows in tabledoc whose account set, operator or group id and authitemname match it exactly;
	 * null or empty parameters leave their category untouched.
	 */
	private void deleteHistoryAuthRecord(ParamCommand authparm, Connection con, String tabledoc, SqlapiIF sql,String colname)
			throws Exception {
		String sourceid = authparm.getValue("sourceid");
		String accountauth = authparm.getValue("accountauth");//账套授权
		String deptauth = authparm.getValue("deptauth");//部门授权
		String customerauth = authparm.getValue("customerauth");
		String supplyerauth = authparm.getValue("supplyerauth");
		String companyauth = authparm.getValue("companyauth");
		String goodsauth = authparm.getValue("goodsauth");
		String projectauth =authparm.getValue("projectauth");
		String reportauth = authparm.getValue("reportauth");
		String accountsetid = authparm.getValue("accountsetid");
		String empauth = authparm.getValue("empauth");
		SqlDelete delete=new SqlDelete();
		if(accountauth!=null&&!"".equals(accountauth)){
			// A fresh SqlDelete is built for each category, so its conditions do not pile onto
			// those of an earlier delete; the same pattern repeats below.
			delete =new SqlDelete();
			delete.table =new SqlTable(tabledoc);
			delete.where.addSubcond(new SqlWheresubcond("accountsetid", "=", accountsetid, 0));
			delete.where.addSubcond(new SqlWheresubcond(colname, "=", sourceid, 0));
			delete.where.addSubcond(new SqlWheresubcond("authitemname", "=", accountauth, 1));
			sql.execDelete(con, delete);
		}
		// Each category is handled separately, so a request naming only deptauth deletes only rows
		// with that exact item name.
		if(deptauth!=null&&!"".equals(deptauth)){
			delete =new SqlDelete();
			delete.table =new SqlTable(tabledoc);
			delete.where.addSubcond(new SqlWheresubcond("accountsetid", "=", accountsetid, 0));
			delete.where.addSubcond(new SqlWheresubcond(colname, "=", sourceid, 0));
			delete.where.addSubcond(new SqlWheresubcond("authitemname", "=", deptauth, 1));
			sql.execDelete(con, delete);
		}
		if(companyauth!=null&&!"".equals(companyauth)){
			delete =new SqlDelete();
			delete.table =new SqlTable(tabledoc);
			delete.where.addSubcond(new SqlWheresubcond("accountsetid", "=", accountsetid, 0));
			delete.where.addSubcond(new SqlWheresubcond(colname, "=", sourceid, 0));
			delete.where.addSubcond(new SqlWheresubcond("authitemname", "=", companyauth, 1));
			sql.execDelete(con, delete);
		}
		if(customerauth!=null&&!"".equals(customerauth)){
			delete =new SqlDelete();
			delete.table =new SqlTable(tabledoc);
			delete.where.addSubcond(new SqlWheresubcond("accountsetid", "=", accountsetid, 0));
			delete.where.addSubcond(new SqlWheresubcond(colname, "=", sourceid, 0));
			delete.where.addSubcond(new SqlWheresubcond("authitemname", "=", customerauth, 1));
			sql.execDelete(con, delete);
		}
		if(supplyerauth!=null&&!"".equals(supplyerauth)){
			delete =new SqlDelete();
			delete.table =new SqlTable(tabledoc);
			delete.where.addSubcond(new SqlWheresubcond("accountsetid", "=", accountsetid, 0));
			delete.where.addSubcond(new SqlWheresubcond(colname, "=", sourceid, 0));
			delete.where.addSubcond(new SqlWheresubcond("authitemname", "=", supplyerauth, 1));
			sql.execDelete(con, delete);
		}
		if(goodsauth!=null&&!"".equals(goodsauth)){
			delete =new SqlDelete();
			delete.table =new SqlTable(tabledoc);
			delete.where.addSubcond(new SqlWheresubcond("accountsetid", "=", accountsetid, 0));
			delete.where.addSubcond(new SqlWheresubcond(colname, "=", sourceid, 0));
			delete.where.addSubcond(new SqlWheresubcond("authitemname", "=", goodsauth, 1));
			sql.execDelete(con, delete);
		}
		if(projectauth!=null&&!"".equals(projectauth)){
			delete =new SqlDelete();
			delete.table =new SqlTable(tabledoc);
			delete.where.addSubcond(new SqlWheresubcond("accountsetid", "=", accountsetid, 0));
			delete.where.addSubcond(new SqlWheresubcond(colname, "=", sourceid, 0));
			delete.where.addSubcond(new SqlWheresubcond("authitemname", "=", projectauth, 1));
			sql.execDelete(con, delete);
		}
		// Report and employee items follow the same rule; because the match is on equality, rows
		// whose authitemname differs even slightly survive and may sit beside the newly saved
		// ones.
		if(reportauth!=null&&!"".equals(reportauth)){
			delete =new SqlDelete();
			delete.table =new SqlTable(tabledoc);
			delete.where.addSubcond(new SqlWheresubcond("accountsetid", "=", accountsetid, 0));
			delete.where.addSubcond(new SqlWheresubcond(colname, "=", sourceid, 0));
			delete.where.addSubcond(new SqlWheresubcond("authitemname", "=", reportauth, 1));
			sql.execDelete(con, delete);
		}
		if(empauth!=null&&!"".equals(empauth)){
			delete =new SqlDelete();
			delete.table =new SqlTable(tabledoc);
			delete.where.addSubcond(new SqlWheresubcond("accountsetid", "=", accountsetid, 0));
			delete.where.addSubcond(new SqlWheresubcond(colname, "=", sourceid, 0));
			delete.where.addSubcond(new SqlWheresubcond("authitemname", "=", empauth, 1));
			sql.execDelete(con, delete);
		}
	}

}
