/*
 * Lists database objects by running dictionary queries supplied at construction. query binds
 * string parameters and reads every column of every row as text, and text joins the first column
 * of those rows into one string. listProcs with source runs one extra source query per procedure.
 */
package com.callebex.ndbi.pub;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

/**
 * 按数据字典的查询语句列出数据库对象；各数据库类型的语句由DBRegFactory给出
 */
public class DBDictRegistry implements DBRegistryIF {
    String tablesql, viewsql, viewtextsql, seqsql, procsql, sourcesql;

    /**
     * @param seqsql 为null时该数据库没有序列号
     */
    public DBDictRegistry(String tablesql, String viewsql, String viewtextsql, String seqsql, String procsql,
            String sourcesql) {
        this.tablesql = tablesql;
        this.viewsql = viewsql;
        this.viewtextsql = viewtextsql;
        this.seqsql = seqsql;
        this.procsql = procsql;
        this.sourcesql = sourcesql;
    }

    public Vector<String> listTables(Connection con) throws Exception {
        Vector<String> names = new Vector<String>();
        for (String[] row : query(con, tablesql)) names.add(row[0]);
        return names;
    }

    public Vector<String> listViews(Connection con) throws Exception {
        Vector<String> names = new Vector<String>();
        for (String[] row : query(con, viewsql)) names.add(row[0]);
        return names;
    }

    public String getViewtext(Connection con, String viewname) throws Exception {
        return text(con, viewtextsql, viewname);
    }

    public Vector<DBSeqinfo> listSequence(Connection con) throws Exception {
        Vector<DBSeqinfo> seqs = new Vector<DBSeqinfo>();
        if (seqsql == null) return seqs;
        // The sequence query must return the name, next value and step in that order, to match the
        // DBSeqinfo constructor.
        for (String[] row : query(con, seqsql)) seqs.add(new DBSeqinfo(row[0], row[1], row[2]));
        return seqs;
    }

    public Vector<DBProcInfo> listProcs(Connection con, boolean withsource) throws Exception {
        Vector<DBProcInfo> procs = new Vector<DBProcInfo>();
        for (String[] row : query(con, procsql)) {
            // The source query receives the name and type as read. Only the stored type is
            // trimmed, because a fixed-width type column can come back space-padded, turning 'P '
            // into 'P'.
            String source = withsource ? text(con, sourcesql, row[0], row[1]) : null;
            procs.add(new DBProcInfo(row[0], row[1].trim(), source));
        }
        return procs;
    }

    /**
     * 查询结果的各行，值以文本取出
     */
    static Vector<String[]> query(Connection con, String sql, String... params) throws SQLException {
        PreparedStatement ps = con.prepareStatement(sql);
        try {
            // Parameters bind positionally from 1 as strings, so params must follow the order of
            // the ? markers in sql.
            for (int i = 0; i < params.length; i++) ps.setString(i + 1, params[i]);
            ResultSet rs = ps.executeQuery();
            int n = rs.getMetaData().getColumnCount();
            Vector<String[]> rows = new Vector<String[]>();
            while (rs.next()) {
                String[] row = new String[n];
                for (int i = 0; i < n; i++) row[i] = rs.getString(i + 1);
                rows.add(row);
            }
            return rows;
        } finally {
            // Under JDBC, closing the statement also closes its result set.
            ps.close();
        }
    }

    /**
     * 分行存放的文本(源代码按行号)连成一段
     */
    static String text(Connection con, String sql, String... params) throws SQLException {
        StringBuilder sb = new StringBuilder();
        // Rows are joined in query order with nothing between them. For example, 'create view v as
        // ' and 'select 1' give 'create view v as select 1', and no rows give an empty string.
        for (String[] row : query(con, sql, params)) sb.append(row[0]);
        return sb.toString();
    }
}
