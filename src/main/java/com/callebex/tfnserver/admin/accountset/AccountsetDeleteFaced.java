/*
 * Removes the default data tied to one account set and reports whether an account set is marked as
 * in use. Each onDelete method builds an SqlDelete filtered on the given accountsetid and runs it
 * through the default SqlapiFactory on the caller's connection. No method commits or closes that
 * connection, so every deletion is committed or rolled back by the caller's transaction. Where a
 * method clears several tables, it keeps one SqlDelete and only swaps its table, so the same
 * accountsetid filter applies to each table in turn.
 */
package com.callebex.tfnserver.admin.accountset;

import com.callebex.np.gui.control.DBTableModel;
import com.callebex.sqlserver.sqlapi.SqlDelete;
import com.callebex.sqlserver.sqlapi.SqlSelect;
import com.callebex.sqlserver.sqlapi.SqlTable;
import com.callebex.sqlserver.sqlapi.SqlWheresubcond;
import com.callebex.sqlserver.sqlapi.SqlapiFactory;
import com.callebex.sqlserver.sqlhelper.SqlExecHelper;

import java.sql.Connection;

/**
 * <p>
 * Title:账套删除Faced
 * </p>
 * <p>
 * Description:账套删除Faced
 * </p>
 */

public class AccountsetDeleteFaced {
	/**
	 * 检查账套的使用状态，usestatus为"1"时返回true
	 * @param con
	 * @param accountsetid
	 * @return
	 * @throws Exception 
	 */
	public boolean isInuse(Connection con,String accountsetid) throws Exception{
		// Starts as true, so a missing account set row or a null model is reported as in use.
		boolean result = true;
		 
		SqlSelect select = new SqlSelect("t_sys_accountset");
		select.addSelectcolumn("*");
		select.where.addSubcond(new SqlWheresubcond("accountsetid","=",accountsetid,0));
		// Marks the select for update, so the row is read under the caller's transaction on this
		// connection.
		select.setForupdate(true);
		DBTableModel dm = SqlExecHelper.doSelect(con, select);
		
		if(dm!= null&&dm.getRowCount()>0){
			// Only the first matching row is read; any usestatus other than "1", for example "0",
			// yields false.
			String usestatus = dm.getItemValue(0, "usestatus");
			result = usestatus.equals("1");
		}
		return result;	
	}
	/**
	 * 删除系统参数
	 * @param con
	 * @param accountsetid
	 */
	public void onDeleteSysParam(Connection con,String accountsetid) throws Exception{
		 SqlDelete delete = new SqlDelete();
		 delete.table = new SqlTable("t_sys_param");
		 delete.where.addSubcond(new SqlWheresubcond("accountsetid","=",accountsetid,0));
		 SqlapiFactory.getDefault().execDelete(con, delete);
	}
	
	public void onDeleteGLData(Connection con,String accountsetid) throws Exception{
		 SqlDelete delete = new SqlDelete();
		 delete.table = new SqlTable("t_gl_cashflowitem");
		 delete.where.addSubcond(new SqlWheresubcond("accountsetid","=",accountsetid,0));
		 SqlapiFactory.getDefault().execDelete(con, delete);
		 
		 // Only the table is replaced; the accountsetid condition added above stays on the where
		 // clause, so this clears the same account set's rows from t_gl_accounttype.
		 delete.table = new SqlTable("t_gl_accounttype");
		 SqlapiFactory.getDefault().execDelete(con, delete);
	}	
	
	public void onDeleteVoutype(Connection con,String accountsetid) throws Exception{
		SqlDelete delete = new SqlDelete();
 		delete.table = new SqlTable("t_gl_vouchertype");
		delete.where.addSubcond(new SqlWheresubcond("accountsetid","=",accountsetid,0));
		SqlapiFactory.getDefault().execDelete(con, delete);
	}
	
	/**
	 * 删除固定资产相关的缺省数据
	 * @param con
	 * @param accountsetid
	 * @throws Exception
	 */
	public void onDeleteFAData(Connection con,String accountsetid) throws Exception{
		 SqlDelete delete = new SqlDelete();
		 delete.table = new SqlTable("t_fa_class");
		 delete.where.addSubcond(new SqlWheresubcond("accountsetid","=",accountsetid,0));
		 SqlapiFactory.getDefault().execDelete(con, delete);
		 
		 // Reuses the filter from t_fa_class, so change types are deleted for the same account set
		 // only.
		 delete.table = new SqlTable("t_fa_changetype");
		 SqlapiFactory.getDefault().execDelete(con, delete);
	}
	
	public void onDeleteBusiData(Connection con,String accountsetid) throws Exception{
		SqlDelete delete = new SqlDelete();
		// Sets the table through the table(String) call instead of assigning a SqlTable, then
		// applies the same accountsetid equality filter.
		delete.table("t_busi_billno_rule");
		delete.where.addSubcond(new SqlWheresubcond("accountsetid","=",accountsetid,0));
		SqlapiFactory.getDefault().execDelete(con, delete);
	}
	
	/**
	 * 删除缺省扩展信息
	 * @param con
	 * @param accountsetid
	 */
	public void onDeleteExtData(Connection con,String accountsetid) throws Exception{
		 SqlDelete delete = new SqlDelete();
		 delete.table = new SqlTable("t_sys_ext_settle");
		 delete.where.addSubcond(new SqlWheresubcond("accountsetid","=",accountsetid,0));
		 SqlapiFactory.getDefault().execDelete(con, delete);
		 
		 // The where clause built for t_sys_ext_settle carries over, so settle rows go first, then
		 // t_sys_ext, then t_sys_exttype, all for one account set.
		 delete.table = new SqlTable("t_sys_ext");
		 SqlapiFactory.getDefault().execDelete(con, delete);
		 
		 delete.table = new SqlTable("t_sys_exttype");
		 SqlapiFactory.getDefault().execDelete(con, delete);
	}
	
	/**
	 * 删除业务凭证模板
	 * @param con
	 * @param accountsetid
	 */
	public void onDeleteBusiVouData(Connection con,String accountsetid)throws Exception {
		SqlDelete delete = new SqlDelete();
		// Template detail rows are deleted before the template document rows.
		delete.table = new SqlTable("T_BUSI_VOUTEMPLATE_DTL");
		delete.where.addSubcond(new SqlWheresubcond("accountsetid","=",accountsetid,0));
		SqlapiFactory.getDefault().execDelete(con, delete);
		delete.table = new SqlTable("T_BUSI_VOUTEMPLATE_DOC");
		delete.where.addSubcond(new SqlWheresubcond("accountsetid","=",accountsetid,0));
		SqlapiFactory.getDefault().execDelete(con, delete);
	}
	
	
	/**
	 * 删除预设账套
	 * @param con
	 * @param accountsetid
	 * @throws Exception
	 */
	public void onDeletePreaccount(Connection con,String accountsetid) throws Exception{
		SqlDelete delete = new SqlDelete();
		delete.table("t_busi_preaccount");
		// Filters t_busi_preaccount by accountsetid through the two-argument where form.
		delete.where("accountsetid",accountsetid);
		SqlapiFactory.getDefault().execDelete(con, delete);
	}
}
