/*
 * Builds an update statement from a target table, an ordered list of set-column values and an
 * and-joined where. render writes all of them into SQL text and a positional parameter list.
 */
package com.callebex.sqlserver.sqlapi;

import java.util.List;
import java.util.Vector;

/**
 * update 语句
 */
public class SqlUpdate {
    public SqlTable table;
    public SqlWhere where = new SqlWhere();
    private Vector<SqlUpdateColumnvalue> values = new Vector<SqlUpdateColumnvalue>();

    public void table(String table) {
        this.table = new SqlTable(table);
    }

    public void addColumnvalue(SqlUpdateColumnvalue value) {
        values.add(value);
    }

    public void columnvalue(String colname, String value, int type) {
        addColumnvalue(new SqlUpdateColumnvalue(colname, value, type));
    }

    /**
     * Uses value type 1, so the value is bound as a string parameter, or written as null when it
     * is null.
     */
    public void where(String colname, String value) {
        where.addSubcond(new SqlWheresubcond(colname, "=", value, 1));
    }

    void render(StringBuilder sql, List<Object> params) {
        sql.append("update ").append(table.name).append(" set ");
        for (int i = 0; i < values.size(); i++) {
            SqlUpdateColumnvalue v = values.elementAt(i);
            if (i > 0) sql.append(", ");
            sql.append(v.colname).append(" = ");
            // Set values are added to params in placeholder order, before the where clause appends
            // its own parameters.
            SqlWheresubcond.appendValue(sql, params, v.value, v.type);
        }
        where.render(sql, params, null);
    }
}
