/*
 * Holds a column name, as written in SQL, for use in a join condition.
 */
package com.callebex.sqlserver.sqlapi;

/**
 * 连接条件中的列，如 a.operatorid
 */
public class SqlWherecolumn {
    String colname;

    public SqlWherecolumn(String colname) {
        this.colname = colname;
    }
}
