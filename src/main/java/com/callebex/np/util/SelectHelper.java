/*
 * Runs one fixed SQL query on a given connection and returns a window of its rows as a table
 * model.
 */
package com.callebex.np.util;

import com.callebex.np.gui.control.DBTableModel;
import com.callebex.sqlserver.sqlhelper.SqlExecHelper;

import java.sql.Connection;
import java.sql.Statement;

/**
 * 执行一条SQL查询文本
 */
public class SelectHelper {
    private String sql;

    public SelectHelper(String sql) {
        this.sql = sql;
    }

    /**
     * 从第startrow行(0起)起最多取maxrows行
     */
    public DBTableModel executeSelect(Connection con, int startrow, int maxrows) throws Exception {
        Statement st = con.createStatement();
        try {
            // The model is built from the result set before the finally block closes the
            // statement, which also closes its results.
            return SqlExecHelper.createFromRS(st.executeQuery(sql), startrow, maxrows);
        } finally {
            st.close();
        }
    }
}
