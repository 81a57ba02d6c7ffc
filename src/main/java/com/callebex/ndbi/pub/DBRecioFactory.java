/*
 * Matches the type name exactly and case-sensitively, and a null type also yields null.
 */
package com.callebex.ndbi.pub;

/**
 * 按数据库类型给出表记录读写器：oracle、sqlserver都按JDBC读写；其他类型返回null
 */
public class DBRecioFactory {
    public static DBRecordIF getInstaller(String dbtype) {
        if ("oracle".equals(dbtype) || "sqlserver".equals(dbtype)) return new DBRecio();
        return null;
    }
}
