/*
 * Holds a table name that is written into SQL exactly as given.
 */
package com.callebex.sqlserver.sqlapi;

/**
 * 表名，可带别名
 */
public class SqlTable {
    String name;

    public SqlTable(String name) {
        this.name = name;
    }
}
