/*
 * Runs after operators or operator groups change status, syncing usestatus on their link rows in
 * t_sys_operator_to_grp. It works only on rows of the event's "dbmodel" whose _resultid_ is "0".
 * The event's table name chooses the direction: an operator updates its links to groups, and a
 * group updates its links to operators. All reads and updates share the caller's connection, and
 * the other side's status is read with a for-update select.
 */
package com.callebex.tfnserver.admin.operator;

import com.callebex.np.auth.TUserinfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.sqlserver.sqlapi.SqlSelect;
import com.callebex.sqlserver.sqlapi.SqlTable;
import com.callebex.sqlserver.sqlapi.SqlUpdate;
import com.callebex.sqlserver.sqlapi.SqlUpdateColumnvalue;
import com.callebex.sqlserver.sqlapi.SqlWheresubcond;
import com.callebex.sqlserver.sqlapi.SqlapiFactory;
import com.callebex.sqlserver.sqlhelper.SqlExecHelper;
import com.callebex.tpexp.tpclient.actionsetup.ServerEvent;
import com.callebex.tpexp.tpserver.transcation.ServerAction;

import java.sql.Connection;

/**
 * 启用停用用户或用户组后，更新对应关系表中的用户状态.
 * 新状态为1时,取对方(用户或用户组)当前的状态;取不到时,直接使用新状态.
 */
public class UpdateOperatorStatusAction extends ServerAction {
	public final static String action_name="设置用户组或用户状态后更新对应关系表的用户状态" ;
	public UpdateOperatorStatusAction() {
		super(action_name);
	}

	/**
	 * The table name is compared case-insensitively, and tables other than the two handled ones
	 * are ignored.
	 */
	public int process(Connection con, TUserinfo userinfo, ClientRequest req, ServerResponse resp,String tablename,ServerEvent svrevent) throws Exception {
		DBTableModel dm=(DBTableModel)svrevent.getParam("dbmodel");
		if (dm==null || dm.getRowCount()==0){
			return 0;
		}
		String tstatus=(String)svrevent.getParam("tstatus");
		for (int row=0;row<dm.getRowCount();row++){
			String resultid=dm.getItemValue(row,"_resultid_");
			if (resultid.equals("0")){
				if (tablename.toLowerCase().equals("t_sys_operator")){
					this.setUsestatusWithOperator(con,dm,row,tstatus,userinfo);					
				}else if (tablename.toLowerCase().equals("t_sys_operator_grp")){
					this.setUsestatusWithGrp(con,dm,row,tstatus,userinfo);
				}
			}
		}
		return 0;
	}
	private void setUsestatusWithGrp(Connection con, DBTableModel dm, int row,String tstatus,TUserinfo userinfo) throws Exception {
        String grpid=dm.getItemValue(row,"grpid");
        DBTableModel relatedm=this.getRelateshipDbmodel(con,grpid,null,true);
		if (relatedm ==null || relatedm.getRowCount()==0){
			return;
		}
		// status lives outside the loop. When tstatus is not "1" it is set to tstatus at the first
		// differing link and reused after that. When tstatus is "1" it is looked up again for each
		// link.
		String status="";
		String seqid="";
		String operatorid="";
        String accountsetid=userinfo.getAccountsetid();
		for (int k=0;k<relatedm.getRowCount();k++){
			String usestatus=relatedm.getItemValue(k,"usestatus");
			// Links whose usestatus already equals tstatus are not updated, and the other side is
			// not consulted for them.
			if (!usestatus.equals(tstatus)){
				operatorid=relatedm.getItemValue(k,"operatorid");
				// For example, with tstatus "1" and the operator's usestatus "0", the link gets
				// "0". If the operator is not found in the account set, the empty result falls
				// back to "1".
				if (tstatus.equals("1")){
					status=this.getUsestatus(con,"t_sys_operator","operatorid",operatorid,accountsetid);
				}
				if (status==null || status.length()==0){
					status=tstatus;
				}
				seqid=relatedm.getItemValue(k,"seqid");
				this.setStatus(con,seqid,status);
			}
		}
	}
	private void setUsestatusWithOperator(Connection con, DBTableModel dm, int row,String tstatus,TUserinfo userinfo) throws Exception {
        String operatorid=dm.getItemValue(row,"operatorid");
        DBTableModel relatedm=this.getRelateshipDbmodel(con,null,operatorid,false);
		if (relatedm ==null || relatedm.getRowCount()==0){
			return;
		}
		String status="";
		String seqid="";
		String grpid="";
        String accountsetid=userinfo.getAccountsetid();
		// Mirrors setUsestatusWithGrp, but reads each linked group's status from
		// t_sys_operator_grp.
		for (int k=0;k<relatedm.getRowCount();k++){
			String usestatus=relatedm.getItemValue(k,"usestatus");
			if (!usestatus.equals(tstatus)){
				grpid=relatedm.getItemValue(k,"grpid");
				if (tstatus.equals("1")){
					status=this.getUsestatus(con,"t_sys_operator_grp","grpid",grpid,accountsetid);
				}
				if (status==null || status.length()==0){
					status=tstatus;
				}
				seqid=relatedm.getItemValue(k,"seqid");
				this.setStatus(con,seqid,status);
			}
		}
	}
	/**
	 * Returns null for a missing id, and callers treat that as having no links. isgrp chooses
	 * which id filters the link table.
	 */
	private DBTableModel getRelateshipDbmodel(Connection con, String grpid,String operatorid, boolean isgrp) throws Exception {
		if (isgrp){
			if (grpid==null || grpid.length()==0){
				return null;
			}
		}else{
			if (operatorid==null || operatorid.length()==0){
				return null;
			}
		}
		SqlSelect select=new SqlSelect("t_sys_operator_to_grp");
		select.addSelectcolumn("*");
		if (isgrp){
			select.where.addSubcond(new SqlWheresubcond("grpid","=",grpid,0));
		}else{
			select.where.addSubcond(new SqlWheresubcond("operatorid","=",operatorid,0));
		}
		return SqlExecHelper.doSelect(con,select);
	}

	private String getUsestatus(Connection con, String tablename,String incodecolumn, String incodeid,String accountsetid) throws Exception {
		SqlSelect select=new SqlSelect(tablename);
		select.addSelectcolumn("usestatus");
		select.where.addSubcond(new SqlWheresubcond(incodecolumn,"=", incodeid,0));
		select.where.addSubcond(new SqlWheresubcond("accountsetid","=",accountsetid,0));
		// Marks the select for update so the row is locked within the caller's transaction. The
		// account-set filter keeps the lookup inside the caller's account set.
		select.setForupdate(true);
		DBTableModel dm=SqlExecHelper.doSelect(con,select);
		if (dm==null || dm.getRowCount()==0){
			return "";
		}
		return dm.getItemValue(0,"usestatus");
	}
	/**
	 * Each call updates exactly the one link row matched by seqid.
	 */
	private void setStatus(Connection con,String seqid, String status) throws Exception {
		SqlUpdate update=new SqlUpdate();
		update.table=new SqlTable("t_sys_operator_to_grp");
		update.addColumnvalue(new SqlUpdateColumnvalue("usestatus",status,0));
		update.where.addSubcond(new SqlWheresubcond("seqid","=",seqid,0));
		SqlapiFactory.getDefault().execUpdate(con,update);
	}
}
