/*
 * Writes query results as escaped, tab-separated text lines: writeRecords sends a header of column
 * names, then each row, through writeLine.
 */
package com.callebex.ndbi.pub;

import java.io.IOException;
import java.io.Writer;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;

/**
 * 按JDBC读出表记录，写成文本：每行一条，字段以TAB分隔；字段中的 \ TAB 换行 回车 写成 \\ \t \n \r，NULL写成 \N
 */
public class DBRecio implements DBRecordIF {
    public void writeRecords(Connection con, String selectsql, Writer out) throws Exception {
        Statement st = con.createStatement();
        try {
            ResultSet rs = st.executeQuery(selectsql);
            ResultSetMetaData md = rs.getMetaData();
            String[] values = new String[md.getColumnCount()];
            // The values array is reused for every line, which works because writeLine writes it
            // out before the next fill.
            for (int i = 0; i < values.length; i++) values[i] = md.getColumnName(i + 1);
            writeLine(out, values);
            while (rs.next()) {
                for (int i = 0; i < values.length; i++) values[i] = rs.getString(i + 1);
                writeLine(out, values);
            }
        } finally {
            st.close();
        }
    }

    /**
     * 写一行
     */
    public static void writeLine(Writer out, String... values) throws IOException {
        for (int i = 0; i < values.length; i++) {
            if (i > 0) out.write('\t');
            if (values[i] == null) out.write("\\N");
            else out.write(values[i].replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n").replace("\r", "\\r"));
        }
        out.write('\n');
    }
}
