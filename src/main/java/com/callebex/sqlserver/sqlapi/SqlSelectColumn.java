/*
 * Holds one select-list expression as SQL text for a query.
 */
package com.callebex.sqlserver.sqlapi;

/**
 * 查询列表达式
 */
public class SqlSelectColumn {
    String expr;

    public SqlSelectColumn(String expr) {
        this.expr = expr;
    }
}
