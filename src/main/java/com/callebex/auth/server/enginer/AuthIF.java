/*
 * Declares the permission lookups the engine exposes: per-dimension condition groups, single or
 * joined auth item values, and all auth rows for the current operator.
 */
package com.callebex.auth.server.enginer;

import com.callebex.np.auth.TUserinfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.sqlserver.sqlapi.SqlwhereCondgroup;

import java.sql.Connection;

public interface AuthIF {
		/**
		 * Per the engine, answers whether the operator may perform the named operation.
		 */
		public boolean getOperateauth(Connection con,String authname,TUserinfo user);
		public SqlwhereCondgroup getAccountidAuth(Connection con,TUserinfo user);
		public SqlwhereCondgroup getCustomcodeAuth(Connection con,TUserinfo user);
		public SqlwhereCondgroup getGoodsAuth(Connection con,TUserinfo user);
		public SqlwhereCondgroup getDepartmentAuth(Connection con,TUserinfo user);
		public SqlwhereCondgroup getEmployeeAuth(Connection con,TUserinfo user);		
		public SqlwhereCondgroup getProjectAuth(Connection con,TUserinfo user);
		//权限值
		/**
		 * 
		 * @param con
		 * @param authname：字符串的类型。
		 * @param user：取当前操作员的权限，仅拿accountsetid,opeartorid
		 */
		public String getAuthitemvalue(Connection con,String authname,TUserinfo user)throws Exception;
		/**
		 * Per the engine, returns all matching values joined with ':', preferring operator rows
		 * over group rows.
		 */
		public String getAuthitemvalues(Connection con,String authname,TUserinfo user)throws Exception;
		/**
		 * Per the engine, returns operator-level rows if any, else group-level rows, else null.
		 */
		public DBTableModel getAllOperateauth(Connection con,TUserinfo user)throws Exception;

}
