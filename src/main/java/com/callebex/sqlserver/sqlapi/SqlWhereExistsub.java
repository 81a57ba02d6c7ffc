/*
 * Renders exists or not exists around a nested select; the nested select's parameters join the
 * outer statement's list at this point.
 */
package com.callebex.sqlserver.sqlapi;

import java.util.List;

/**
 * [not] exists (子查询)
 */
public class SqlWhereExistsub implements SqlCond {
    private SqlSelect subselect;
    private boolean not;

    public void setSubSelect(SqlSelect subselect) {
        this.subselect = subselect;
    }

    public void setNot(boolean not) {
        this.not = not;
    }

    public void render(StringBuilder sql, List<Object> params) {
        sql.append(not ? "not exists (" : "exists (");
        subselect.render(sql, params);
        sql.append(')');
    }
}
