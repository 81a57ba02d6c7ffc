/*
 * Copies authorization rows for one operator (source "1") or group (source "2") from a source
 * account set into each account set in a comma-separated destination list. When needcheck is "1",
 * check runs first for every destination, and nothing is copied if any destination already has
 * matching rows. Otherwise doprocess replaces the destination rows with copies of the source rows.
 * The action commits, replies "+OK", and returns the check result under the "ask" param in every
 * case.
 */
package com.callebex.auth.server.enginer.authaction;

import com.callebex.auth.client.authmanage.authdialog.authdbmodel.GroupauthDbmodel;
import com.callebex.auth.client.authmanage.authdialog.authdbmodel.OperateauthDbmodel;
import com.callebex.np.auth.TUserinfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.sqlserver.sqlapi.SqlDelete;
import com.callebex.sqlserver.sqlapi.SqlSelect;
import com.callebex.sqlserver.sqlapi.SqlapiFactory;
import com.callebex.sqlserver.sqlhelper.SqlExecHelper;
import com.callebex.tpexp.tpclient.actionsetup.ServerEvent;
import com.callebex.tpexp.tpserver.transcation.ServerAction;

import java.sql.Connection;

public class AuthCopyAction extends ServerAction{

	private static final String action = "SYS:复制授权";
	public AuthCopyAction() {
		super(action);
		
	}

	@Override
	public int process(Connection con, TUserinfo userinfo, ClientRequest req, ServerResponse resp, String tablename,
			ServerEvent svrevent) throws Exception {
		// Request command 1 must be a ParamCommand, and source must be "1" or "2"; any other
		// source leaves the table and column names empty.
		ParamCommand pc = (ParamCommand)req.commandAt(1);
		String accountsetid = pc.getValue("accountsetid");
		String destaccountsetid = pc.getValue("destaccountsetid");
		String sourceid = pc.getValue("sourceid");
		String source = pc.getValue("source");
		String dadatype = pc.getValue("dadatype");
		String needcheck = pc.getValue("needcheck");
		String tabledoc="";
		String colname="";
		if(source.equals("1")){
			tabledoc = "t_operator_auth";
			colname ="operatorid";
		}else if(source.equals("2")){
			tabledoc ="nfn_group_auth";
			colname = "groupid";
		}
		String ask = "";
		// ask gains one "1" for each destination that already has rows, so with three destinations
		// of which two are filled, ask is "11" and the copy loop is skipped entirely.
		if("1".equals(needcheck)){
			for(String id : destaccountsetid.split(",")){
				ask+=check(con, id, sourceid, source, dadatype, tabledoc, colname);
			}
		}
		if(ask.length() == 0)
			for(String id : destaccountsetid.split(",")){
				doprocess(con,accountsetid,id,sourceid,source,dadatype,tabledoc,colname);
			}
		
		// A single commit after the loop means the deletes and inserts for all destinations take
		// effect together.
		con.commit();
		resp.addCommand(new StringCommand("+OK"));
		ParamCommand pcc =new ParamCommand();
		pcc.addParam("ask", ask);
		resp.addCommand(pcc);
		return 0;
	}
	
	/**
	 * Replaces the destination account set's rows of one category for sourceid with copies of the
	 * source account set's rows, deleting before inserting.
	 */
	protected void doprocess(Connection con,String accountsetid,String destaccountsetid,String sourceid,String source,
			String dadatype,String tabledoc,String colname)throws Exception{
		DBTableModel dm=null;
		//目标即源账套：权限不变
		if(destaccountsetid.equals(accountsetid)) return;
		//先删除 再执行SqlInsert
		SqlDelete delete =new SqlDelete();
		delete.table(tabledoc);
		delete.where("accountsetid", destaccountsetid);
		delete.where(colname, sourceid);
		// "操作授权" selects operation rights by the "%.能否%" pattern, and any other dadatype is used
		// as an authitemname prefix; delete, select and check use the same filter, so only that
		// category is touched.
		if(dadatype.equals("操作授权")){
			delete.where("authitemname", "like", "%.能否%", 1);
		}else{
			delete.where("authitemname", "like",dadatype+"%", 1);
		}
		SqlapiFactory.getDefault().execDelete(con, delete);
		//查询
		SqlSelect select =new SqlSelect(tabledoc);
		select.column("*");
		select.where("accountsetid", accountsetid);
		select.where(colname, sourceid);
		if(dadatype.equals("操作授权")){
			select.where("authitemname", "like", "%.能否%", 1);
		}else{
			select.where("authitemname", "like", dadatype+"%", 1);
		}
		if(source.equals("1")){
			dm =new OperateauthDbmodel();
		}else if(source.equals("2")){
			dm =new GroupauthDbmodel();
		}
		dm.bindMemds(SqlExecHelper.doSelect(con, select));
		// Each copied row is retargeted to the destination account set, has its seqid blanked, and
		// gets db status 1 before saveDbmodel writes the model to tabledoc.
		for (int row = 0; row < dm.getRowCount(); row++) {
			dm.setItemValue(row, "accountsetid",destaccountsetid);   
			dm.setItemValue(row, "seqid","");
			dm.setdbStatus(row, 1);
		}
		SqlapiFactory.getDefault().saveDbmodel(con, dm, tabledoc, tabledoc);
	}
	
	/**
	 * Returns "1" when the destination account set already has rows of this category for sourceid,
	 * and an empty string otherwise, so the caller can count conflicts by string length.
	 */
	protected String check(Connection con,String destaccountsetid,String sourceid,String source,
			String dadatype,String tabledoc,String colname) throws Exception{
		//查询
		SqlSelect select =new SqlSelect(tabledoc);
		select.column("*");
		select.where("accountsetid", destaccountsetid);
		select.where(colname, sourceid);
		if(dadatype.equals("操作授权")){
			select.where("authitemname", "like", "%.能否%", 1);
		}else{
			select.where("authitemname", "like", dadatype+"%", 1);
		}
		DBTableModel dm =SqlExecHelper.doSelect(con, select);
		if(dm.getRowCount()>0){
			return "1";
		}else
			return "";
		
	}

}
