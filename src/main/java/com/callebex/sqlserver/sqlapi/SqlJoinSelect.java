/*
 * Extends the select builder with several tables in the from list, join conditions and a group by
 * expression.
 */
package com.callebex.sqlserver.sqlapi;

import java.util.Vector;

/**
 * 多表连接查询
 */
public class SqlJoinSelect extends SqlSelect {
    private Vector<SqlTable> tables = new Vector<SqlTable>();
    private String groupby;

    public void addTable(SqlTable table) {
        tables.add(table);
    }

    public void columns(String expr) {
        addSelectcolumn(expr);
    }

    public void whereJoin(String left, String right) {
        where.addJoincond(new SqlWhereJoincond(left, right));
    }

    public void whereJoin(String left, String right, boolean inner) {
        whereJoin(left, right);
    }

    public void group(String groupby) {
        this.groupby = groupby;
    }

    /**
     * Replaces the single-table from, so table and the sqlserver updlock hint are not used; tables
     * A and B render as "A, B".
     */
    void renderFrom(StringBuilder sql) {
        for (int i = 0; i < tables.size(); i++) {
            if (i > 0) sql.append(", ");
            sql.append(tables.elementAt(i).name);
        }
    }

    void renderGroup(StringBuilder sql) {
        // Render places this after the where clause and before order by.
        if (groupby != null) sql.append(" group by ").append(groupby);
    }
}
