/*
 * Guards and lookups on the t_sys_accountset row of an account set. Each of the three checkout
 * methods reads one flag column through onCheck and throws when the flag is "1". getStartDbmodel
 * returns the start year and month columns.
 */
package com.callebex.tfnserver.common;

import com.callebex.np.gui.control.DBTableModel;
import com.callebex.sqlserver.sqlapi.SqlSelect;
import com.callebex.sqlserver.sqlapi.SqlWheresubcond;
import com.callebex.sqlserver.sqlhelper.SqlExecHelper;

import java.sql.Connection;

public class AccountsetCheckService {
	/**
	 * 检查总账是否已期初结账
	 */
	public static void onGLCheckout(Connection con,String accountsetid) throws Exception{
		String checkout = onCheck(con, accountsetid, "glcheckout");
		if(checkout.equals("1")) throw new Exception("总账已经期初结账！");
	}
	/**
	 * 检查固定资产是否已期初结账
	 */
	public static void onFACheckout(Connection con, String accountsetid) throws Exception{
		String checkout = onCheck(con, accountsetid, "facheckout");
		if(checkout.equals("1")) throw new Exception("固定资产已经期初结账！");
	}
	/**
	 * 检查出纳是否已期初结账
	 */
	public static void onCMCheckout(Connection con, String accountsetid) throws Exception{
		String checkout = onCheck(con, accountsetid, "cmcheckout");
		if(checkout.equals("1")) throw new Exception("出纳已经期初结账！");
	}
	
	/**
	 * The select is FOR UPDATE, so the row stays locked on con until its transaction ends. A
	 * missing account set throws, and a null or empty flag becomes "0", so callers treat only an
	 * exact "1" as closed.
	 */
	private static String onCheck(Connection con,String accountsetid,String colname) throws Exception{
		SqlSelect select = new SqlSelect("t_sys_accountset");
		select.addSelectcolumn(colname);
		select.where.addSubcond(new SqlWheresubcond("accountsetid", "=", accountsetid, 0));
		select.setForupdate(true);
		DBTableModel dm = SqlExecHelper.doSelect(con,select);
		if(dm==null||dm.getRowCount()==0) throw new Exception("没有找到账套信息！");
		String checkout= dm.getItemValue(0,colname);
		if(checkout==null||checkout.length()==0)  checkout="0";
		return checkout;	
	}
	
	/**
	 * Takes no lock and does no row-count check, so the model is returned as is and may be empty.
	 */
	public static DBTableModel getStartDbmodel(Connection con, String accountsetid)throws Exception {
		//startyear,startmonth
		
		SqlSelect select =new SqlSelect("t_sys_accountset");
		select.addSelectcolumn("startyear");
		select.addSelectcolumn("startmonth");
		
		select.where.addSubcond(new SqlWheresubcond("accountsetid", "=", accountsetid, 0));
		return SqlExecHelper.doSelect(con, select);
	}

}
