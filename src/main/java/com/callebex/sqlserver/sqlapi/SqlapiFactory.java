/*
 * Hands out one shared SqlapiImpl instance. The static defaultdb string selects the sequence
 * syntax that value rendering uses.
 */
package com.callebex.sqlserver.sqlapi;

/**
 * 当前数据库的SQL执行接口；defaultdb 为 oracle 或 sqlserver，由连接池的驱动决定
 */
public class SqlapiFactory {
    public static String defaultdb = "oracle";
    private static final SqlapiIF sqlapi = new SqlapiImpl();

    public static SqlapiIF getDefault() {
        return sqlapi;
    }
}
