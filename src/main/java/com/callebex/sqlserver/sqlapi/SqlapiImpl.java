/*
 * Executes statement builders by rendering each one into SQL text and a parameter list, then
 * preparing a statement, binding the parameters by position and running it. Selects return an open
 * result set. Inserts, updates and deletes close their statement and return the affected row
 * count. Converting a result set to a model and saving a model are delegated to SqlExecHelper.
 */
package com.callebex.sqlserver.sqlapi;

import com.callebex.np.communicate.ResultCommand;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.sqlserver.sqlhelper.SqlExecHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * 以JDBC预编译语句执行，值都作为参数绑定
 */
public class SqlapiImpl implements SqlapiIF {

    public ResultSet execSelect(Connection con, SqlSelect select) throws Exception {
        List<Object> params = new ArrayList<Object>();
        StringBuilder sql = new StringBuilder();
        // Rendering fills params in placeholder order, which prepare relies on for its positional
        // binding.
        select.render(sql, params);
        // The statement stays open along with the result set; the caller closes it, e.g. through
        // rs.getStatement().close().
        return prepare(con, sql, params).executeQuery();
    }

    public ResultSet execJoinSelect(Connection con, SqlJoinSelect select) throws Exception {
        // A join select is passed as a SqlSelect, so it is rendered the same way.
        return execSelect(con, select);
    }

    public DBTableModel createFromRS(ResultSet rs) throws Exception {
        // Reads from the first row with no row limit.
        return SqlExecHelper.createFromRS(rs, 0, -1);
    }

    public int execInsert(Connection con, SqlInsert insert) throws Exception {
        List<Object> params = new ArrayList<Object>();
        StringBuilder sql = new StringBuilder();
        // Unlike the other builders, insert rendering also receives the connection.
        insert.render(con, sql, params);
        return execute(con, sql, params);
    }

    public int execUpdate(Connection con, SqlUpdate update) throws Exception {
        List<Object> params = new ArrayList<Object>();
        StringBuilder sql = new StringBuilder();
        update.render(sql, params);
        return execute(con, sql, params);
    }

    public int execDelete(Connection con, SqlDelete delete) throws Exception {
        List<Object> params = new ArrayList<Object>();
        StringBuilder sql = new StringBuilder();
        delete.render(sql, params);
        return execute(con, sql, params);
    }

    public ResultCommand saveDbmodel(Connection con, DBTableModel dm, String tablename, String viewname) throws Exception {
        return SqlExecHelper.doSave(con, dm, tablename, viewname);
    }

    private static PreparedStatement prepare(Connection con, StringBuilder sql, List<Object> params) throws Exception {
        PreparedStatement ps = con.prepareStatement(sql.toString());
        // JDBC parameter indexes start at 1, so list entry i binds to placeholder i+1.
        for (int i = 0; i < params.size(); i++) ps.setObject(i + 1, params.get(i));
        return ps;
    }

    private static int execute(Connection con, StringBuilder sql, List<Object> params) throws Exception {
        PreparedStatement ps = prepare(con, sql, params);
        try {
            return ps.executeUpdate();
        } finally {
            // The statement is closed even when executeUpdate throws.
            ps.close();
        }
    }
}
