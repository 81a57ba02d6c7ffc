/*
 * Accumulates the parts of a select statement and renders them as SQL text plus bind parameters
 * when executed. Subclasses change the from and group by parts through renderFrom and renderGroup,
 * while render fixes the clause order: columns, from, where, group by, order by and, on databases
 * other than sqlserver, a trailing for update.
 */
package com.callebex.sqlserver.sqlapi;

import java.util.List;
import java.util.Vector;

/**
 * 查询语句；SQL在执行时才生成
 */
public class SqlSelect {
    /**
     * Must be set through the constructor or table before render, which reads table.name.
     */
    public SqlTable table;
    public Vector<SqlSelectColumn> columns = new Vector<SqlSelectColumn>();
    public SqlWhere where = new SqlWhere();
    public Vector<SqlOrdercolumn> ordercolumns = new Vector<SqlOrdercolumn>();
    /** 附加的SQL条件文本 */
    public String otherwheres;
    /**
     * Locking differs by database: sqlserver gets a table hint in from, others a trailing for
     * update clause.
     */
    private boolean forupdate;

    public SqlSelect() {
    }

    public SqlSelect(String table) {
        table(table);
    }

    public void table(String table) {
        this.table = new SqlTable(table);
    }

    public void addSelectcolumn(String expr) {
        columns.add(new SqlSelectColumn(expr));
    }

    public void column(String expr) {
        addSelectcolumn(expr);
    }

    public void where(String colname, String value) {
        where.addSubcond(new SqlWheresubcond(colname, "=", value, 1));
    }

    public void where(String colname, String op, String value, int type) {
        where.addSubcond(new SqlWheresubcond(colname, op, value, type));
    }

    public void orderAsc(String... cols) {
        for (String c : cols) ordercolumns.add(new SqlOrdercolumn(c));
    }

    public void orderDesc(String... cols) {
        for (String c : cols) ordercolumns.add(new SqlOrdercolumn(c + " desc"));
    }

    public void setForupdate(boolean forupdate) {
        this.forupdate = forupdate;
    }

    /**
     * from 后的表
     */
    void renderFrom(StringBuilder sql) {
        sql.append(table.name);
        if (forupdate && SqlapiFactory.defaultdb.equals("sqlserver")) sql.append(" with (updlock)");
    }

    /**
     * group by 子句
     */
    void renderGroup(StringBuilder sql) {
    }

    void render(StringBuilder sql, List<Object> params) {
        sql.append("select ");
        // No columns means select *; table T with orderDesc("b") renders "select * from T", the
        // where part, then " order by b desc".
        if (columns.isEmpty()) sql.append('*');
        for (int i = 0; i < columns.size(); i++) {
            if (i > 0) sql.append(", ");
            sql.append(columns.elementAt(i).expr);
        }
        sql.append(" from ");
        renderFrom(sql);
        where.render(sql, params, otherwheres);
        renderGroup(sql);
        for (int i = 0; i < ordercolumns.size(); i++) {
            sql.append(i == 0 ? " order by " : ", ").append(ordercolumns.elementAt(i).expr);
        }
        if (forupdate && !SqlapiFactory.defaultdb.equals("sqlserver")) sql.append(" for update");
    }
}
