/*
 * Renders an equality between two column expressions and binds no parameters.
 */
package com.callebex.sqlserver.sqlapi;

import java.util.List;

/**
 * 表间连接条件 left = right
 */
public class SqlWhereJoincond implements SqlCond {
    private String left;
    private String right;

    public SqlWhereJoincond(String left, String right) {
        this.left = left;
        this.right = right;
    }

    public SqlWhereJoincond(SqlWherecolumn left, SqlWherecolumn right, boolean inner) {
        this(left.colname, right.colname);
    }

    public void render(StringBuilder sql, List<Object> params) {
        // Both sides are written verbatim, e.g. a.operatorid = b.operatorid.
        sql.append(left).append(" = ").append(right);
    }
}
