/*
 * Runs before user/group links are saved, and acts only for the t_sys_operator_to_grp table. For
 * each row of the event's dbmodel whose status is neither 0 nor 3, it requires the operator to
 * exist with usestatus "1". If a status-1 row names an operator-group pair that is already stored,
 * it resets that row's status to 0. Failed checks throw out of process; otherwise it returns 0.
 */
package com.callebex.tfnserver.admin.operator;

import com.callebex.np.auth.TUserinfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.sqlserver.sqlapi.SqlSelect;
import com.callebex.sqlserver.sqlapi.SqlWheresubcond;
import com.callebex.sqlserver.sqlhelper.SqlExecHelper;
import com.callebex.tpexp.tpclient.actionsetup.ServerEvent;
import com.callebex.tpexp.tpserver.transcation.ServerAction;

import java.sql.Connection;

import org.apache.log4j.Category;

public class OperatorSaveAction extends ServerAction{
	Category logger=Category.getInstance(this.getClass());
	private static final String action_name="系统.保存用户/用户组前检查";
	public OperatorSaveAction(){
		super(action_name);
	}
	public int process(Connection con, TUserinfo userinfo,
           ClientRequest req, ServerResponse resp, String tablename,
           ServerEvent svrevent) throws Exception {
		// tablename is dereferenced before anything else, so it must not be null.
		if (!tablename.equals("t_sys_operator_to_grp"))
		return 0;
		// 获取事件中的dbmodel
		DBTableModel dm = (DBTableModel) svrevent.getParam("dbmodel");
		String operatorid = "";
		String grpid = "";
		// Rows with status 0 or 3 are skipped. Example: for statuses 1, 0, 2, rows 0 and 2 are
		// checked. Row 0 becomes status 0 if its pair already exists, and row 2 keeps its status
		// either way.
		for(int k = 0; k < dm.getRowCount(); k++){
			if(dm.getdbStatus(k) == 0
					|| dm.getdbStatus(k) == 3){
				continue;
			}
			operatorid = dm.getItemValue(k, "operatorid");
			//检查操作员是否可用
			onCheckOperator(con,operatorid);
			grpid = dm.getItemValue(k, "grpid");
			int count = onCheck(con,operatorid,grpid);
			if (count != 0) {
				// 已存在的关系不再插入
				if (dm.getdbStatus(k) == 1) {
					dm.setdbStatus(k, 0);
				} else {
					dm.getdbStatus(k);
				}
			}
		}
		return 0;
	}
	/**
	 * Returns 1 if any link row with this grpid and operatorid exists, else 0. How many rows match
	 * beyond the first makes no difference.
	 */
	private int onCheck(Connection con, String operatorid,String grpid) throws Exception {
		// 查询用户与用户组的关系
		SqlSelect select = new SqlSelect("t_sys_operator_to_grp");
		select.addSelectcolumn("seqid");
		select.where.addSubcond(new SqlWheresubcond("grpid", "=",
				grpid,
				0));
		select.where.addSubcond(new SqlWheresubcond("operatorid", "=",
				operatorid,
				0));
		select.setForupdate(true);
		// 执行选择动作
		DBTableModel dm = SqlExecHelper.doSelect(con, select);
		if (dm != null && dm.getRowCount() > 0) {
			return 1;
		}else{
			return 0;
		}
	}
	
	/**
	 * Throws when no operator row is found, or when its usestatus is anything but "1". Otherwise
	 * it returns quietly.
	 */
	private void onCheckOperator(Connection con, String operatorid) throws Exception {
		// 查询用户的使用状态
		SqlSelect select = new SqlSelect("t_sys_operator");
		select.addSelectcolumn("usestatus");
		select.where.addSubcond(new SqlWheresubcond("operatorid", "=",
				operatorid,
				0));
		select.setForupdate(true);
		// 执行选择动作
		DBTableModel dm = SqlExecHelper.doSelect(con, select);
		if (dm != null && dm.getRowCount()!=0) {
			String usestatus = dm.getItemValue(0, "usestatus");
			if(!usestatus.equals("1"))
				throw new Exception("用户已经禁用，不能设置用户组，请刷新界面！");
		}else{
			throw new Exception("没有找到用户！");
		}
		
		
	}
	
}
