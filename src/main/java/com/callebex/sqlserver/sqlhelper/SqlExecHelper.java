/*
 * Runs selects into DBTableModel objects and writes a model back to a table according to each
 * row's status. Selects go through the default SqlapiIF. createFromRS turns every cell into text
 * according to the column kind that coltype derives from the JDBC type. doSave reads the target
 * table's columns, then builds and runs one parameterized insert, update or delete per row, using
 * toValue to turn cell text into bind values.
 */
package com.callebex.sqlserver.sqlhelper;

import com.callebex.np.communicate.RecordTrunk;
import com.callebex.np.communicate.ResultCommand;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.sqlserver.sqlapi.SqlSelect;
import com.callebex.sqlserver.sqlapi.SqlWheresubcond;
import com.callebex.sqlserver.sqlapi.SqlapiFactory;
import com.callebex.tpexp.tpserver.server.SequenceService;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * 查询到数据模型，以及按行状态保存数据模型；都不提交事务
 */
public class SqlExecHelper {

    public static DBTableModel doSelect(Connection con, SqlSelect select) throws Exception {
        // Reads all rows, starting at the first.
        return doSelect(con, select, 0, -1);
    }

    /**
     * 只取排序后的第一行
     */
    public static DBTableModel doSelectOne(Connection con, SqlSelect select) throws Exception {
        // Reads at most one row; which row comes first depends on the select's own ordering.
        return doSelect(con, select, 0, 1);
    }

    /**
     * 从第startrow行(0起)起最多取maxrows行，maxrows小于0为不限
     */
    public static DBTableModel doSelect(Connection con, SqlSelect select, int startrow, int maxrows) throws Exception {
        ResultSet rs = SqlapiFactory.getDefault().execSelect(con, select);
        try {
            return createFromRS(rs, startrow, maxrows);
        } finally {
            // Closing the statement also releases its result set, and this happens even if
            // conversion fails.
            rs.getStatement().close();
        }
    }

    /**
     * 读结果集：从第startrow行(0起)起，最多maxrows行，maxrows小于0为不限。
     * 行状态为0；空值为""，数值为不带多余0的文本，日期为 yyyy-MM-dd HH:mm:ss
     */
    public static DBTableModel createFromRS(ResultSet rs, int startrow, int maxrows) throws Exception {
        ResultSetMetaData md = rs.getMetaData();
        int n = md.getColumnCount();
        Vector<DBColumnDisplayInfo> cols = new Vector<DBColumnDisplayInfo>();
        for (int c = 1; c <= n; c++) {
            // Uses column labels, so select aliases become the model's column names; each column
            // gets number, date or varchar from its JDBC type.
            cols.add(new DBColumnDisplayInfo(md.getColumnLabel(c), coltype(md.getColumnType(c))));
        }
        DBTableModel dm = new DBTableModel(cols);
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The condition is checked before next, so reading stops exactly at startrow + maxrows.
        // For example, startrow 2 and maxrows 3 read rows 0 to 4 and keep rows 2, 3 and 4.
        for (int row = 0; (maxrows < 0 || row < startrow + maxrows) && rs.next(); row++) {
            // Rows before startrow are still fetched and then discarded, because the result set is
            // only stepped forward.
            if (row < startrow) continue;
            dm.appendRow();
            int r = dm.getRowCount() - 1;
            for (int c = 1; c <= n; c++) {
                String v;
                String type = cols.elementAt(c - 1).getColtype();
                if (type.equals("number")) {
                    BigDecimal d = rs.getBigDecimal(c);
                    // Zero is handled separately as 0. Other values lose trailing zeros, e.g.
                    // 12.500 gives 12.5, and toPlainString keeps 100 from printing as 1E+2 after
                    // stripping.
                    v = d == null ? "" : (d.signum() == 0 ? "0" : d.stripTrailingZeros().toPlainString());
                } else if (type.equals("date")) {
                    Timestamp t = rs.getTimestamp(c);
                    v = t == null ? "" : df.format(t);
                } else {
                    // Other column kinds use the driver's string form.
                    v = rs.getString(c);
                }
                // SQL nulls are stored as empty strings, so the model cannot tell a null from an
                // empty value.
                dm.getRecordThunk(r).setValueAt(c - 1, v == null ? "" : v);
            }
            // Rows marked 0 here are skipped by a later doSave.
            dm.setdbStatus(r, 0);
        }
        return dm;
    }

    /**
     * Maps JDBC type codes to the model's column kinds; every other type, including text and
     * binary types, becomes varchar.
     */
    private static String coltype(int sqltype) {
        switch (sqltype) {
            case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT:
            case Types.NUMERIC: case Types.DECIMAL: case Types.FLOAT: case Types.REAL: case Types.DOUBLE:
                return "number";
            case Types.DATE: case Types.TIME: case Types.TIMESTAMP: case Types.TIMESTAMP_WITH_TIMEZONE:
                return "date";
            default:
                return "varchar";
        }
    }

    /**
     * 按行状态保存：1插入(主键为空且有序列时取序列的下一个值) 2按主键修改 3按主键删除 0跳过。
     * 只写表中有的列；不改变dm。结果按行顺序给出每行保存后的值。
     */
    public static ResultCommand doSave(Connection con, DBTableModel dm, String tablename, String viewname) throws Exception {
        ResultCommand rc = new ResultCommand();
        HashMap<String, Integer> tabcols = new HashMap<String, Integer>();
        Statement st = con.createStatement();
        try {
            // A where clause that matches no rows gives the table's column metadata without
            // fetching any data.
            ResultSetMetaData md = st.executeQuery("select * from " + tablename + " where 1=0").getMetaData();
            // Names are lowercased so model columns match regardless of case; the stored value is
            // the JDBC type code that toValue uses.
            for (int c = 1; c <= md.getColumnCount(); c++) tabcols.put(md.getColumnName(c).toLowerCase(), md.getColumnType(c));
        } finally {
            st.close();
        }
        Vector<DBColumnDisplayInfo> cols = dm.getDisplaycolumninfos();
        for (int row = 0; row < dm.getRowCount(); row++) {
            RecordTrunk rec = new RecordTrunk();
            // Works on a separate record built from the row's values; the result line comes from
            // this record, including any generated key.
            rec.addAll(dm.getRecordThunk(row));
            int status = dm.getdbStatus(row);
            List<String> names = new ArrayList<String>();
            List<Object> values = new ArrayList<Object>();
            List<String> keys = new ArrayList<String>();
            List<Object> keyvalues = new ArrayList<Object>();
            for (int c = 0; c < cols.size(); c++) {
                DBColumnDisplayInfo col = cols.elementAt(c);
                Integer sqltype = tabcols.get(col.getColname().toLowerCase());
                // Model columns that are not in the table are skipped entirely: they are neither
                // written nor used as keys.
                if (sqltype == null) continue;
                // Only an inserted row (status 1) whose key cell is empty and whose column has a
                // sequence name gets a key from SequenceService for this table and column.
                if (status == 1 && col.isIspk() && rec.getValueAt(c).length() == 0 && col.getSeqname() != null
                        && col.getSeqname().length() > 0) {
                    rec.setValueAt(c, SequenceService.getSequence(con, col.getSeqname(), tablename, col.getColname()));
                }
                String v = rec.getValueAt(c);
                // Every key column that exists in the table goes into the where list, in model
                // column order.
                if (col.isIspk()) {
                    keys.add(col.getColname());
                    keyvalues.add(toValue(v, sqltype));
                }
                // Inserts write only non-empty values and leave out empty columns. Updates write
                // every non-key column, with empty values bound as null.
                if (status == 1 ? v.length() > 0 : !col.isIspk()) {
                    names.add(col.getColname());
                    values.add(toValue(v, sqltype));
                }
            }
            // Updates and deletes need at least one key column to build their where clause.
            if ((status == 2 || status == 3) && keys.isEmpty()) {
                throw new Exception(tablename + "没有设置主键，不能保存");
            }
            StringBuilder sql = new StringBuilder();
            if (status == 1) {
                sql.append("insert into ").append(tablename).append(" (").append(String.join(", ", names)).append(") values (");
                // Writes one placeholder per column, e.g. three names give (?, ?, ?).
                for (int i = 0; i < names.size(); i++) sql.append(i > 0 ? ", ?" : "?");
                sql.append(')');
            } else if (status == 2 && !names.isEmpty()) {
                // Joining with " = ?, " and appending " = ?" gives a = ?, b = ?. Key values are
                // added after the set values to match the placeholder order, e.g. update t set a =
                // ?, b = ? where id = ?.
                sql.append("update ").append(tablename).append(" set ").append(String.join(" = ?, ", names)).append(" = ?");
                values.addAll(keyvalues);
                sql.append(" where ").append(String.join(" = ? and ", keys)).append(" = ?");
            } else if (status == 3) {
                sql.append("delete from ").append(tablename).append(" where ").append(String.join(" = ? and ", keys)).append(" = ?");
                // A delete binds only the key values.
                values = keyvalues;
            }
            // For status 0, unknown statuses, and updates with nothing to set, the SQL stays empty
            // and no statement runs, but the row still goes into the result.
            if (sql.length() > 0) {
                PreparedStatement ps = con.prepareStatement(sql.toString());
                try {
                    for (int i = 0; i < values.size(); i++) ps.setObject(i + 1, values.get(i));
                    ps.executeUpdate();
                } finally {
                    ps.close();
                }
            }
            // Adds one result line per model row, in row order, including rows that were skipped.
            rc.addLineresult(rec);
        }
        return rc;
    }

    private static Object toValue(String v, int sqltype) {
        // Empty text binds as SQL null.
        if (v.length() == 0) return null;
        String type = coltype(sqltype);
        // A number column needs numeric text here; for example, abc makes the BigDecimal
        // constructor throw, which aborts the save.
        if (type.equals("number")) return new BigDecimal(v.trim());
        if (type.equals("date")) {
            Timestamp t = SqlWheresubcond.toDate(v);
            // Date text that cannot be parsed is passed on as the raw string.
            return t == null ? v : t;
        }
        return v;
    }
}
