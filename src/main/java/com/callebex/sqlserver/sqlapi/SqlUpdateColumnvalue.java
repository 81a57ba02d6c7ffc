/*
 * Holds one set-column assignment for an update; type uses the same codes as where-condition
 * values.
 */
package com.callebex.sqlserver.sqlapi;

/**
 * update 的 set col = value，值类型同条件
 */
public class SqlUpdateColumnvalue {
    String colname;
    String value;
    int type;

    public SqlUpdateColumnvalue(String colname, String value, int type) {
        this.colname = colname;
        this.value = value;
        this.type = type;
    }
}
