/*
 * Handles one request that reads or saves, per operator or per user group, which display columns
 * are hidden on a given page component within an account set. The "cmd" parameter of the request's
 * second command picks one of three routines. Each routine reads the same page, component and
 * account-set parameters. Stored rows go to or come from one of two tables: a group table when
 * "isgrp" is "1", and an operator table otherwise. Each routine answers "+OK", and the two query
 * routines follow it with a DataCommand holding the selected rows.
 */
package com.callebex.tfnserver.admin.operator.colauth;

import com.callebex.np.auth.TUserinfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.smartserver.processor.SmartBaseProcessor;
import com.callebex.sqlserver.sqlapi.SqlDelete;
import com.callebex.sqlserver.sqlapi.SqlInsert;
import com.callebex.sqlserver.sqlapi.SqlJoinSelect;
import com.callebex.sqlserver.sqlapi.SqlSelect;
import com.callebex.sqlserver.sqlapi.SqlTable;
import com.callebex.sqlserver.sqlapi.SqlWhereJoincond;
import com.callebex.sqlserver.sqlapi.SqlapiFactory;
import com.callebex.sqlserver.sqlhelper.SqlExecHelper;
import com.callebex.tpexp.tpserver.server.SequenceService;

import java.sql.Connection;

/**
 * 产品显示列授权命令处理
 * 第一条参数组中的cmd：查询、保存、查询全部
 * 返回 +OK 及数据
 */
public class OperatorColAuthProcessor extends SmartBaseProcessor {

	@Override
	protected String getSmartCommand() {
		return "SYS:产品显示列授权命令处理";
	}

	@Override
	protected void onProcess(Connection con, TUserinfo userinfo, ClientRequest req, ServerResponse resp) throws Exception {
		// The parameters always come from the command at index 1. A cmd value other than the three
		// handled ones adds nothing to the response.
		ParamCommand pc=(ParamCommand) req.commandAt(1);
		String cmd=pc.getValue("cmd");
		if(cmd.equals("查询")){
			quaryAuth(con, userinfo, req, resp);
		}else if(cmd.equals("保存")){
			saveAuth(con, userinfo, req, resp);
		}else if(cmd.equals("查询全部")){
			quaryAllHideCol(con, userinfo, req, resp);
		}
	}

	/**
	 * 保存授权
	 * @param con
	 * @param userinfo
	 * @param req
	 * @param resp
	 * @throws Exception
	 */
	private void saveAuth(Connection con, TUserinfo userinfo,ClientRequest req, ServerResponse resp) throws Exception {
		ParamCommand pc=(ParamCommand) req.commandAt(1);
		String authid=pc.getValue("authid");
		String isgrp=pc.getValue("isgrp");
		String pagename=pc.getValue("pagename");
		String compname=pc.getValue("compname");
		String accountsetid=pc.getValue("accountsetid");
		// The command at index 2 carries the edited column list. Each row has flags "isdbdata" (a
		// stored row already exists) and "ishide" (the column should now be hidden).
		DataCommand dc=(DataCommand) req.commandAt(2);
		DBTableModel dm=dc.getDbmodel();
		SqlDelete de=null;
		SqlInsert in=null;
		for(int i=0;i<dm.getRowCount();i++){
			String isdbdata=dm.getItemValue(i, "isdbdata");
			String ishide=dm.getItemValue(i, "ishide");
			// Only rows whose state changed are written. A stored row that is no longer hidden is
			// deleted by its seqid, and an unstored row that is now hidden is inserted. Rows where
			// both flags are "1", or neither is, are left alone. For example, isdbdata "1" with
			// ishide "0" deletes, and isdbdata "0" with ishide "1" inserts.
			if("1".equals(isdbdata)&&"0".equals(ishide)){
				de=new SqlDelete();
				String seqid=dm.getItemValue(i, "seqid");
				if("1".equals(isgrp)){
					de.table("t_colintodis_usergroup_auth");
					de.where("seqid", "=", seqid,0);
				}else{
					de.table("t_colintodis_user_auth");
					de.where("seqid", "=", seqid,0);
				}
				SqlapiFactory.getDefault().execDelete(con, de);
			}else if((!"1".equals(isdbdata))&&"1".equals(ishide)){
				String colname=dm.getItemValue(i, "colname");
				in=new SqlInsert();
				String pkid="";
				if("1".equals(isgrp)){
					in.table("t_colintodis_usergroup_auth");
					in.columnvalue("grpid", authid, 0);
					pkid = SequenceService.getSequence(con, "T_COL_USERGROUP_AUTH_SEQ", "t_colintodis_usergroup_auth",
							"seqid");
				}else{
					in.table("t_colintodis_user_auth");
					in.columnvalue("operatorid", authid, 0);
					 pkid = SequenceService.getSequence(con, "T_COLINTODIS_USER_AUTH_SEQ", "T_COLINTODIS_USER_AUTH",
							"seqid");
				}
				// The primary key comes from the sequence chosen for the target table above, so
				// seqid is filled on both paths before the shared columns are added.
				in.columnvalue("seqid", pkid, 3);
				in.columnvalue("pagename", pagename, 1);
				in.columnvalue("compname", compname, 1);
				in.columnvalue("accountsetid", accountsetid, 0);
				in.columnvalue("hidecol", colname, 1);
				SqlapiFactory.getDefault().execInsert(con, in);
			}
		}
		// "+OK" is added only after every row has been processed. An exception from any delete or
		// insert leaves this line unreached.
		resp.addCommand(new StringCommand("+OK"));
	}
	
	
	/**
	 * 查询授权
	 * @param con
	 * @param userinfo
	 * @param req
	 * @param resp
	 * @throws Exception
	 */
	private void quaryAuth(Connection con, TUserinfo userinfo,ClientRequest req, ServerResponse resp) throws Exception {
		ParamCommand pc=(ParamCommand) req.commandAt(1);
		String authid=pc.getValue("authid");
		String isgrp=pc.getValue("isgrp");
		String pagename=pc.getValue("pagename");
		String compname=pc.getValue("compname");
		String accountsetid=pc.getValue("accountsetid");
		SqlSelect se=new SqlSelect();
		se.addSelectcolumn("*");
		// The authid parameter is matched against grpid or operatorid depending on isgrp, so the
		// same id value is read as a group or an operator id.
		if("1".equals(isgrp)){
			se.table("t_colintodis_usergroup_auth");
			se.where("grpid", "=", authid,0);
		}else{
			se.table("t_colintodis_user_auth");
			se.where("operatorid", "=", authid,0);
		}
		se.where("accountsetid", "=", accountsetid, 0);
		se.where("pagename", "=", pagename,1);
		se.where("compname", "=", compname,1);
		DBTableModel dm=SqlExecHelper.doSelect(con, se);
		DataCommand dc=new DataCommand();
		dc.setDbmodel(dm);
		
		resp.addCommand(new StringCommand("+OK"));
		resp.addCommand(dc);
	}

	
	/**
	 * 查询全部：先取操作员本人的隐藏列授权，没有则取其所在用户组的授权
	 * @param con
	 * @param userinfo
	 * @param req
	 * @param resp
	 * @throws Exception
	 */
	private void quaryAllHideCol(Connection con, TUserinfo userinfo,ClientRequest req, ServerResponse resp) throws Exception {
			ParamCommand pc=(ParamCommand) req.commandAt(1);
			String operatorid=pc.getValue("operatorid");
			String pagename=pc.getValue("pagename");
			String compname=pc.getValue("compname");
			String accountsetid=pc.getValue("accountsetid");
			SqlSelect se=new SqlSelect();
			se.addSelectcolumn("*");
			se.table("t_colintodis_user_auth");
			se.where("operatorid", "=", operatorid,0);
			se.where("accountsetid", "=", accountsetid, 0);
			se.where("pagename", "=", pagename,1);
			se.where("compname", "=", compname,1);
			DBTableModel dm=SqlExecHelper.doSelect(con, se);
			// The operator's own settings take precedence. Group settings are read only when the
			// operator has no matching row at all, so the two sources are never merged.
			if(dm==null||dm.getRowCount()==0){
				SqlJoinSelect sj=new SqlJoinSelect();
				sj.addTable(new SqlTable("t_colintodis_usergroup_auth a"));
				sj.addTable(new SqlTable("t_sys_operator_to_grp b"));
				sj.columns("a.*");
				// The join links each group authorization to the operator's group memberships. An
				// operator in several groups gets the rows of all of them, possibly repeating a
				// column. An empty result is still returned after "+OK".
				sj.where.addJoincond(new SqlWhereJoincond("a.grpid", "b.grpid"));
				sj.where("b.operatorid", operatorid);
				sj.where("a.pagename", "=", pagename,1);
				sj.where("a.compname", "=", compname,1);
				sj.where("a.accountsetid", "=", accountsetid,0);
				dm =execSelect(con, sj);
				
				DataCommand dc=new DataCommand();
				dc.setDbmodel(dm);
				resp.addCommand(new StringCommand("+OK"));
				resp.addCommand(dc);
			}else{
				DataCommand dc=new DataCommand();
				dc.setDbmodel(dm);
				resp.addCommand(new StringCommand("+OK"));
				resp.addCommand(dc);
			}
	   }
	
}
