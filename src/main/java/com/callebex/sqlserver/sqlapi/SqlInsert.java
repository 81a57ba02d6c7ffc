/*
 * Builds an insert statement from a table and ordered column-value pairs, writing the column list
 * and the value list in the same order so they line up by position.
 */
package com.callebex.sqlserver.sqlapi;

import com.callebex.tpexp.tpserver.server.SequenceService;

import java.sql.Connection;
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

    /**
     * Takes a connection because SequenceService may be called on it while values are written.
     */
    void render(Connection con, StringBuilder sql, List<Object> params) throws Exception {
        sql.append("insert into ").append(table.name).append(" (");
        // Column names are written as given, unquoted.
        for (int i = 0; i < values.size(); i++) {
            sql.append(i > 0 ? ", " : "").append(values.elementAt(i).colname);
        }
        sql.append(") values (");
        for (int i = 0; i < values.size(); i++) {
            SqlInsertColumnvalue v = values.elementAt(i);
            if (i > 0) sql.append(", ");
            // SQL Server：序列名的值与 SqlExecHelper.doSave 一样取自计数表
            boolean counter = v.type == 3 && SqlapiFactory.defaultdb.equals("sqlserver") && v.value != null
                    && SqlWheresubcond.isSeqname(v.value);
            // Other type 3 values, and every value when defaultdb is not sqlserver, go to
            // appendValue unchanged.
            String value = counter ? SequenceService.getSequence(con, v.value, table.name, v.colname) : v.value;
            SqlWheresubcond.appendValue(sql, params, value, v.type);
        }
        sql.append(')');
    }
}
