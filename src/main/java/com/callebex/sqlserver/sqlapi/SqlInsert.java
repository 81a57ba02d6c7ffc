package com.callebex.sqlserver.sqlapi;

import java.util.List;
import java.util.Vector;

/**
 * insert 语句
 */
public class SqlInsert {
    public SqlTable table;
    private Vector<SqlInsertColumnvalue> values = new Vector<SqlInsertColumnvalue>();

    public void table(String table) {
        this.table = new SqlTable(table);
    }

    public void addColumnvalue(SqlInsertColumnvalue value) {
        values.add(value);
    }

    public void columnvalue(String colname, String value, int type) {
        addColumnvalue(new SqlInsertColumnvalue(colname, value, type));
    }

    void render(StringBuilder sql, List<Object> params) {
        sql.append("insert into ").append(table.name).append(" (");
        for (int i = 0; i < values.size(); i++) {
            sql.append(i > 0 ? ", " : "").append(values.elementAt(i).colname);
        }
        sql.append(") values (");
        for (int i = 0; i < values.size(); i++) {
            SqlInsertColumnvalue v = values.elementAt(i);
            if (i > 0) sql.append(", ");
            SqlWheresubcond.appendValue(sql, params, v.value, v.type);
        }
        sql.append(')');
    }
}
