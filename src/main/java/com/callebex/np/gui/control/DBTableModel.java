/*
 * Grid of string cells, described by a column list, with a save status per row. setItemValue marks
 * rows as modified, getModifiedData copies out the rows to send, and setResultByTmppkid writes the
 * saved values back, drops deleted rows and resets status. colindex, built once, resolves names
 * for every name-based method, and createIndex builds a separate lookup that is not refreshed when
 * rows change.
 */
package com.callebex.np.gui.control;

import com.callebex.np.communicate.RecordTrunk;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * 数据模型：单元格都是字符串(空值为"")，列名不区分大小写；
 * 每行带数据库状态 0未变 1新增 2修改 3删除
 */
public class DBTableModel implements Serializable {
    private static final long serialVersionUID = 1L;
    private Vector<DBColumnDisplayInfo> cols;
    private Vector<RecordTrunk> rows = new Vector<RecordTrunk>();
    private HashMap<String, Integer> colindex = new HashMap<String, Integer>();
    private String[] indexcols;
    private HashMap<String, ArrayList<Integer>> indexmap;

    public DBTableModel(Vector<DBColumnDisplayInfo> cols) {
        // The column vector is kept by reference, and copyStruct hands that same vector to the
        // copy.
        this.cols = cols;
        for (int c = 0; c < cols.size(); c++) {
            // Names are lowercased so lookup ignores case; if two columns differ only in case, the
            // later column's position wins.
            colindex.put(cols.elementAt(c).getColname().toLowerCase(), c);
        }
    }

    public int getRowCount() {
        return rows.size();
    }

    public int getColumnCount() {
        return cols.size();
    }

    public String getColumnDBName(int c) {
        return cols.elementAt(c).getColname();
    }

    public String getColumnName(int c) {
        return cols.elementAt(c).getColname();
    }

    /**
     * 列序号，不区分大小写；没有该列时返回-1
     */
    public int getColumnindex(String col) {
        Integer c = col == null ? null : colindex.get(col.toLowerCase());
        return c == null ? -1 : c.intValue();
    }

    public Vector<DBColumnDisplayInfo> getDisplaycolumninfos() {
        return cols;
    }

    public DBColumnDisplayInfo getDBColumnDisplayInfo(String col) {
        int c = getColumnindex(col);
        return c < 0 ? null : cols.elementAt(c);
    }

    public DBColumnDisplayInfo getColumninfo(String col) {
        return getDBColumnDisplayInfo(col);
    }

    /**
     * 没有该列时返回null
     */
    public String getItemValue(int row, String col) {
        int c = getColumnindex(col);
        return c < 0 ? null : getItemValue(row, c);
    }

    public String getItemValue(int row, int col) {
        return rows.elementAt(row).elementAt(col);
    }

    /**
     * 设置值，null视为""；没有该列时忽略；未变的行变为修改
     */
    public void setItemValue(int row, String col, String value) {
        int c = getColumnindex(col);
        if (c < 0) return;
        RecordTrunk rec = rows.elementAt(row);
        rec.setValueAt(c, value == null ? "" : value);
        // Only status 0 moves to 2: a new row (1) stays new and a deleted row (3) stays deleted,
        // so editing a freshly appended row keeps status 1.
        if (rec.getDbstatus() == 0) rec.setDbstatus(2);
    }

    /**
     * 增加一个空行，状态为新增
     */
    public void appendRow() {
        RecordTrunk rec = new RecordTrunk();
        for (int c = 0; c < cols.size(); c++) rec.add("");
        rec.setDbstatus(1);
        rows.add(rec);
    }

    public void removeRow(int row) {
        // Drops the row outright rather than marking it 3, so getModifiedData will not include it.
        rows.remove(row);
    }

    public void clearAll() {
        rows.clear();
    }

    public void freeMemory() {
        rows.clear();
    }

    public int getdbStatus(int row) {
        return rows.elementAt(row).getDbstatus();
    }

    public void setdbStatus(int row, int status) {
        rows.elementAt(row).setDbstatus(status);
    }

    /**
     * 同样的列，没有行
     */
    public DBTableModel copyStruct() {
        return new DBTableModel(cols);
    }

    /**
     * 状态不为0的行
     */
    public DBTableModel getModifiedData() {
        DBTableModel dm = copyStruct();
        for (RecordTrunk rec : rows) {
            // Rows are copied, so changing the returned model leaves these rows alone. Row k of
            // the result is the k-th changed row here, not row k.
            if (rec.getDbstatus() != 0) dm.addRecord(rec);
        }
        return dm;
    }

    /**
     * 按保存结果回写：每行取保存后的值，状态归0，删除的行移出
     */
    public void setResultByTmppkid(Vector<RecordTrunk> lineresults) {
        // Walks from the last row so that removing a row does not shift the rows still to be
        // visited. Each kept row takes the line result at its own position, so lineresults must
        // line up with this model's rows, and cells are copied up to the shorter length. For
        // example, with statuses [1,0,3], row 2 is removed, rows 1 and 0 take lineresults 1 and 0,
        // and both become 0.
        for (int row = rows.size() - 1; row >= 0; row--) {
            if (getdbStatus(row) == 3) {
                rows.remove(row);
                continue;
            }
            RecordTrunk rec = rows.elementAt(row);
            RecordTrunk result = lineresults.elementAt(row);
            for (int c = 0; c < rec.size() && c < result.size(); c++) {
                rec.setValueAt(c, result.getValueAt(c));
            }
            rec.setDbstatus(0);
        }
    }

    /**
     * 取源模型的所有行，按列名对应，保留行状态
     */
    public void bindMemds(DBTableModel src) {
        rows.clear();
        for (int row = 0; row < src.getRowCount(); row++) {
            RecordTrunk rec = new RecordTrunk();
            for (int c = 0; c < cols.size(); c++) {
                // Cells are matched by name, so source columns in another order still line up; a
                // column the source lacks gets "".
                String v = src.getItemValue(row, cols.elementAt(c).getColname());
                rec.add(v == null ? "" : v);
            }
            rec.setDbstatus(src.getdbStatus(row));
            rows.add(rec);
        }
    }

    public RecordTrunk getRecordThunk(int row) {
        // Returns the live row, so changes made to it bypass the status update in setItemValue.
        return rows.elementAt(row);
    }

    /**
     * 追加一行记录的副本，保留其状态
     */
    public void addRecord(RecordTrunk rec) {
        RecordTrunk copy = new RecordTrunk();
        copy.addAll(rec);
        copy.setDbstatus(rec.getDbstatus());
        rows.add(copy);
    }

    public void appendRecord(RecordTrunk rec) {
        addRecord(rec);
    }

    /**
     * 第一条该列等于value的行，没有时返回-1
     */
    public int searchColumnvalue(String col, String value) {
        int c = getColumnindex(col);
        if (c < 0) return -1;
        for (int row = 0; row < rows.size(); row++) {
            // Exact, case-sensitive match on the cell text; a null value never matches.
            if (rows.elementAt(row).elementAt(c).equals(value)) return row;
        }
        return -1;
    }

    /**
     * 按这些列建立索引，替换原索引；索引记录当前的行号
     */
    public void createIndex(String[] colnames) {
        indexcols = colnames;
        indexmap = new HashMap<String, ArrayList<Integer>>();
        for (int row = 0; row < rows.size(); row++) {
            String[] values = new String[colnames.length];
            for (int i = 0; i < colnames.length; i++) values[i] = getItemValue(row, colnames[i]);
            String key = indexkey(values);
            ArrayList<Integer> list = indexmap.get(key);
            if (list == null) {
                list = new ArrayList<Integer>();
                indexmap.put(key, list);
            }
            // Row numbers are added in ascending order, so rows sharing a key come back in model
            // order. They record positions at build time and go stale after an append, remove,
            // sort or clear.
            list.add(row);
        }
    }

    private static String indexkey(String[] values) {
        // One column uses its value as the key; several columns are joined with tabs, so {"A","B"}
        // becomes "A\tB".
        return values.length == 1 ? values[0] : String.join("\t", values);
    }

    /**
     * 索引值等于values的所有行号，没有时返回null
     */
    public int[] searchByindex(String[] values) {
        // Returns null both when no index exists and when the key is absent; values must be given
        // in the column order used by createIndex.
        ArrayList<Integer> list = indexmap == null ? null : indexmap.get(indexkey(values));
        if (list == null) return null;
        int[] result = new int[list.size()];
        for (int i = 0; i < result.length; i++) result[i] = list.get(i);
        return result;
    }

    public Map<String, ArrayList<Integer>> getIndexmap() {
        return indexmap;
    }

    /**
     * 排序，spec如 "col1:asc:col2:desc"；number列按数值比较
     */
    public void sort(String spec) {
        String[] parts = spec.split(":");
        // Parts are read as name:direction pairs. An odd trailing part is ignored, and any
        // direction other than desc sorts ascending, so "amount:desc:name:asc" sorts by amount
        // descending, then by name.
        final int n = parts.length / 2;
        final int[] sortcols = new int[n];
        final boolean[] desc = new boolean[n];
        final boolean[] number = new boolean[n];
        for (int i = 0; i < n; i++) {
            sortcols[i] = getColumnindex(parts[2 * i]);
            if (sortcols[i] < 0) throw new IllegalArgumentException("没有找到列名" + parts[2 * i]);
            desc[i] = parts[2 * i + 1].equalsIgnoreCase("desc");
            number[i] = cols.elementAt(sortcols[i]).getColtype().endsWith("number");
        }
        Collections.sort(rows, new Comparator<RecordTrunk>() {
            public int compare(RecordTrunk a, RecordTrunk b) {
                for (int i = 0; i < n; i++) {
                    String va = a.elementAt(sortcols[i]);
                    String vb = b.elementAt(sortcols[i]);
                    // Cells in a column whose type ends with number compare as BigDecimal, with ""
                    // counted as 0, so "10" sorts after "9". Non-numeric text in such a column
                    // throws NumberFormatException. Collections.sort is stable, so rows that
                    // compare equal keep their order.
                    int r = number[i] ? new BigDecimal(va.length() == 0 ? "0" : va)
                            .compareTo(new BigDecimal(vb.length() == 0 ? "0" : vb)) : va.compareTo(vb);
                    if (r != 0) return desc[i] ? -r : r;
                }
                return 0;
            }
        });
    }
}
