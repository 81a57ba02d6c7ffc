/*
 * Declares how statement builders run on a caller-supplied connection, how a result set becomes a
 * table model, and how a model is saved back to a table.
 */
package com.callebex.sqlserver.sqlapi;

import com.callebex.np.communicate.ResultCommand;
import com.callebex.np.gui.control.DBTableModel;

import java.sql.Connection;
import java.sql.ResultSet;

/**
 * 执行SQL语句；都不提交事务
 */
public interface SqlapiIF {
    /** 结果集由调用者关闭 */
    ResultSet execSelect(Connection con, SqlSelect select) throws Exception;

    /**
     * SqlapiImpl runs a join select through the same path as a plain select.
     */
    ResultSet execJoinSelect(Connection con, SqlJoinSelect select) throws Exception;

    DBTableModel createFromRS(ResultSet rs) throws Exception;

    /**
     * In SqlapiImpl, insert, update and delete return the JDBC update count.
     */
    int execInsert(Connection con, SqlInsert insert) throws Exception;

    int execUpdate(Connection con, SqlUpdate update) throws Exception;

    int execDelete(Connection con, SqlDelete delete) throws Exception;

    ResultCommand saveDbmodel(Connection con, DBTableModel dm, String tablename, String viewname) throws Exception;
}
