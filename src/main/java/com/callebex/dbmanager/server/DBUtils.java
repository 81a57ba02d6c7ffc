/*
 * Shared database helper that runs one SQL statement, reports failure as false, logs the statement
 * text and closes the statement whether or not the execute succeeded.
 */
package com.callebex.dbmanager.server;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Category;

/**
 * 数据库管理的公用方法
 */
public class DBUtils {

	static Category logger = Category.getInstance(DBUtils.class);

	/**
	 * 执行一条SQL语句，不提交；出错时打印异常并返回false
	 */
	public static boolean executestmt(Connection con, String sql) {
		Statement stmt = null;
		try {
			stmt = con.createStatement();
			stmt.execute(sql);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			logger.debug("执行的SQL语句是：" + sql);
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e) {
					// A close failure is only printed; the return value still reflects the
					// execute.
					e.printStackTrace();
				}
			}
		}
		return true;
	}
}
