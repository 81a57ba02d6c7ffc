/*
 * Holds the command strings the database-management processor recognises. It picks a service
 * implementation from the database type in SqlapiFactory.defaultdb.
 */
package com.callebex.dbmanager.server;

import com.callebex.sqlserver.sqlapi.SqlapiFactory;

import java.sql.Connection;

public class DMServiceFaced {
	/**
	 * 查询表或视图的定义信息
	 */
	public static final String CMD_QUERYTABLE = "dbmanager-查询表或视图";
	/**
	 * 查询列的信息
	 */
	public static final String CMD_QUERYCOLUMN = "dbmanager-查询列";

	public static final String CMD_QUERYVIEWCOLUMN = "dbmanager-查询视图列";
	/**
	 * 查询所有表
	 */
	public static final String CMD_QUERYALLTABLE = "dbmanager-查找所有表";
	/**
	 * 保存表
	 */
	public static final String CMD_SAVETABLE = "dbmanager-保存表";
	/**
	 * 查询视图的详细信息
	 */
	public static final String CMD_QUERYVIEWDETAIL = "dbmanager-查询视图详细信息";

	public static final String CMD_DELETE_TABLE_OR_COLUMN = "dbmanager-删除列";
	public static final String CMD_CREATE_ALL= "createall";
	
	public static final String CMD_DELETESELECTTABLE = "dbmanager-删除选中的表";
	
	public static final String CMD_DELETESELECTCOLUMN = "dbmanager-删除视图选中的列";
	
	/**
	 * Routed through the same processor as the dbmanager- commands, since DBManagerProcess lists
	 * it.
	 */
	public static final String CM_SELECTBALANCE = "出纳:查询余额";
	
	public static final String CMD_DELETE_VIEW = "dbmanager-删除视图";

	/**
	 * 根据数据库的类型获取服务
	 * 
	 * @param con
	 * @return
	 */
	public static DMServiceIF getService(Connection con) {
		// Calling equals on the literal keeps a null defaultdb from throwing. Each call builds a
		// new service bound to the given connection.
		if ("oracle".equals(SqlapiFactory.defaultdb))
			return new OracleDMService(con);
		else if ("sqlserver".equals(SqlapiFactory.defaultdb))
			return new SqlServerDMService(con);
		// Returned for any other value, including null. DBManagerProcess then fails on the null
		// and replies "-ERROR:".
		return null;
	}
}
