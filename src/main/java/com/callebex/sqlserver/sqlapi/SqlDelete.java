/*
 * Builds a delete statement from a table and an accumulated where clause; render writes the SQL
 * and collects bind values.
 */
package com.callebex.sqlserver.sqlapi;

import java.util.List;

/**
 * delete 语句；表可以更换而条件保留
 */
public class SqlDelete {
    public SqlTable table;
    public SqlWhere where = new SqlWhere();

    public void table(String table) {
        this.table = new SqlTable(table);
    }

    public void setTable(SqlTable table) {
        this.table = table;
    }

    /**
     * Shorthand for an equality condition of type 1.
     */
    public void where(String colname, String value) {
        where.addSubcond(new SqlWheresubcond(colname, "=", value, 1));
    }

    public void where(String colname, String op, String value, int type) {
        where.addSubcond(new SqlWheresubcond(colname, op, value, type));
    }

    void render(StringBuilder sql, List<Object> params) {
        // The table must be set first, or table.name throws NullPointerException.
        sql.append("delete from ").append(table.name);
        where.render(sql, params, null);
    }
}
