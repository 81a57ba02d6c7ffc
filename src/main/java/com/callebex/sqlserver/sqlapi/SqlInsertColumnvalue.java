/*
 * Holds one column name, value and value type for SqlInsert, which reads the fields directly.
 */
package com.callebex.sqlserver.sqlapi;

/**
 * insert 的一列及其值，值类型同条件
 */
public class SqlInsertColumnvalue {
    String colname;
    String value;
    int type;

    public SqlInsertColumnvalue(String colname, String value, int type) {
        this.colname = colname;
        this.value = value;
        this.type = type;
    }
}
