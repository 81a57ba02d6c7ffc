/*
 * Wraps one order by expression, written verbatim by SqlSelect.
 */
package com.callebex.sqlserver.sqlapi;

/**
 * 排序列，可带 desc
 */
public class SqlOrdercolumn {
    String expr;

    public SqlOrdercolumn(String expr) {
        this.expr = expr;
    }
}
