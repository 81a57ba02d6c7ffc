/*
 * Base class for command handlers created by CommandDispatcher. Subclasses override process and
 * use the helpers to get non-autocommit connections, run queries, and run a CallbackIF inside one
 * commit-or-rollback unit that reports failures as -ERROR: commands. Progress text can go to
 * TransactionManager for polling.
 */
package com.callebex.npserver.server;

import com.callebex.np.auth.TUserinfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.npserver.dbcp.DBConnectPool;
import com.callebex.npserver.dbcp.DBConnectPoolFactory;
import com.callebex.sqlserver.sqlapi.SqlSelect;
import com.callebex.sqlserver.sqlhelper.SqlExecHelper;

import java.sql.Connection;
import java.sql.DriverManager;

import org.apache.log4j.Category;

/**
 * 请求处理器的基类：取连接、查询，以及在一个事务中执行回调
 */
public class RequestProcessorAdapter {
    /**
     * Uses getClass, so log lines carry the concrete subclass's name.
     */
    protected Category logger = Category.getInstance(getClass());

    /**
     * 子类处理完请求后调用；本身不处理任何命令
     */
    public int process(TUserinfo userinfo, ClientRequest req, ServerResponse resp) throws Exception {
        // Adds nothing, so a request reaching this base method ends as "-ERROR:" plus the command
        // in the dispatcher.
        return 0;
    }

    /**
     * 连接池中的连接，不自动提交
     */
    protected Connection getConnection() throws Exception {
        Connection con = DBConnectPoolFactory.getInstance().getConnection();
        // With autocommit off the caller must commit or roll back and then close; exec does all
        // three.
        con.setAutoCommit(false);
        return con;
    }

    /**
     * 不经连接池的测试连接，不自动提交
     */
    protected Connection getTestCon() throws Exception {
        DBConnectPool pool = DBConnectPoolFactory.getInstance().getDefaultpool();
        Class.forName(pool.getDriverclassname());
        // Opens a direct connection with the pool's current settings, outside the pool's limits;
        // the caller owns it and must close it.
        Connection con = DriverManager.getConnection(pool.getUrl(), pool.getUsername(), pool.getPassword());
        con.setAutoCommit(false);
        return con;
    }

    protected DBTableModel execSelect(Connection con, SqlSelect select) throws Exception {
        return SqlExecHelper.doSelect(con, select);
    }

    /**
     * 从第startrow行(0起)起最多取maxrows行
     */
    protected DBTableModel execSelect(Connection con, SqlSelect select, int startrow, int maxrows) throws Exception {
        return SqlExecHelper.doSelect(con, select, startrow, maxrows);
    }

    /**
     * 在新连接上执行回调并提交；出错时回滚并应答 -ERROR: 与错误信息；总是关闭连接
     */
    protected void exec(CallbackIF callback, ServerResponse resp) {
        Connection con = null;
        try {
            // Obtained inside the try, so a pool failure is also reported as -ERROR:; con stays
            // null and rollback and close skip it.
            con = getConnection();
            callback.exec(con);
            con.commit();
        } catch (Exception e) {
            logger.error("error", e);
            rollback(con);
            String msg = e.getMessage();
            // Avoids a doubled prefix: "-ERROR:locked" is sent as is, "bad value" becomes
            // "-ERROR:bad value", and a null message gives "-ERROR:null".
            resp.addCommand(new StringCommand(msg != null && msg.startsWith("-ERROR") ? msg : "-ERROR:" + msg));
        } finally {
            close(con);
        }
    }

    /**
     * Errors here are logged and swallowed so they do not replace the original exception handled
     * in exec.
     */
    protected void rollback(Connection con) {
        try {
            if (con != null) con.rollback();
        } catch (Exception e) {
            logger.error("rollback", e);
        }
    }

    protected void close(Connection con) {
        try {
            if (con != null) con.close();
        } catch (Exception e) {
            logger.error("close", e);
        }
    }

    /**
     * 输出进度信息；有事务号时交给事务管理器，客户端按事务号查询
     */
    protected void appendTranscationmsg(String msg, int transactionid) {
        System.out.println(msg);
        // A negative id only prints; ids TransactionManager never allocated are ignored there.
        if (transactionid >= 0) TransactionManager.getInstance().appendMessage(transactionid, msg);
    }
}
