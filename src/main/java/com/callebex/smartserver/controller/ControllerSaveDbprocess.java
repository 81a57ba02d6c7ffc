/*
 * Saves and deletes the rows behind four kinds of smart controller, each command naming one of
 * four tables: event, function, special-purpose and command-service. A save command writes the
 * client's table model into its table through SqlExecHelper.doSave. A delete command removes the
 * rows whose seqid equals a key sent by the client. Both commit on success and roll back on
 * failure, always close the connection, and answer with "+OK" or "-Error:" plus the exception
 * message.
 */
package com.callebex.smartserver.controller;

import com.callebex.np.auth.TUserinfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ResultCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.npserver.server.RequestProcessorAdapter;
import com.callebex.sqlserver.sqlapi.SqlDelete;
import com.callebex.sqlserver.sqlapi.SqlTable;
import com.callebex.sqlserver.sqlapi.SqlapiFactory;
import com.callebex.sqlserver.sqlhelper.SqlExecHelper;

import java.sql.Connection;

import org.apache.log4j.Category;

/**
 * 数据库自动触发过程等保存
 */
public class ControllerSaveDbprocess extends RequestProcessorAdapter {
	Category logger = Category.getInstance(ControllerSaveDbprocess.class);

	@Override
	public int process(TUserinfo userinfo, ClientRequest req, ServerResponse resp) throws Exception {
		// Commands are matched by exact string; an unrecognised command returns 0 and adds nothing
		// to the response.
		String cmd = req.getCommand();
		if (cmd.equals("smart:保存事件控制器")) {
			return onSave(req, resp, "t_smart_controller");
		}
		if (cmd.equals("smart:删除事件控制器")) {
			return onDelete(req, resp, "t_smart_controller", "seqid");
		}

		if (cmd.equals("smart:保存函数控制器")) {
			return onSave(req, resp, "t_smart_func");
		}
		if (cmd.equals("smart:删除函数控制器")) {
			return onDelete(req, resp, "t_smart_func", "seqid");
		}

		if (cmd.equals("smart:保存专项控制器")) {
			return onSave(req, resp, "t_smart_dev");
		}
		if (cmd.equals("smart:删除专项控制器")) {
			return onDelete(req, resp, "t_smart_dev", "seqid");
		}

		if (cmd.equals("smart:保存命令服务处理")) {
			return onSave(req, resp, "t_smart_service");
		}
		if (cmd.equals("smart:删除命令服务处理")) {
			return onDelete(req, resp, "t_smart_service", "seqid");
		}
		return 0;
	}

	private int onSave(ClientRequest req, ServerResponse resp, String tablename) throws Exception {
		// The request's second command must be a DataCommand whose table model holds the rows to
		// save.
		DataCommand dc = (DataCommand) req.commandAt(1);
		DBTableModel dm = dc.getDbmodel();
		Connection con = null;
		try {
			con = getConnection();
			// The same table name is passed for both name arguments of doSave.
			ResultCommand rc = SqlExecHelper.doSave(con, dm, tablename, tablename);
			con.commit();
			// The client reads "+OK" first and then the ResultCommand from doSave; a failure
			// instead sends one "-Error:" string and returns -1.
			resp.addCommand(new StringCommand("+OK"));
			resp.addCommand(rc);
		} catch (Exception ex) {
			con.rollback(); // 回退
			logger.error(ex);
			resp.addCommand(new StringCommand("-Error:" + ex.getMessage()));
			return -1;
		} finally {
			if (con != null)
				con.close();
		}
		return 0;

	}

	private int onDelete(ClientRequest req, ServerResponse resp, String tablename, String pkcolname) throws Exception {
		// The request's second command must be a StringCommand holding the key value, which is
		// matched against the given key column, so one call removes every row with that value.
		String seqid = ((StringCommand) req.commandAt(1)).getString();
		Connection con = null;
		try {
			con = getConnection();
			SqlDelete delete = new SqlDelete();
			delete.table = new SqlTable(tablename);
			delete.where(pkcolname, seqid);
			SqlapiFactory.getDefault().execDelete(con, delete);

			// Committing before "+OK" is added means the reply reports only a delete that has
			// reached the database.
			con.commit();
			resp.addCommand(new StringCommand("+OK"));
		} catch (Exception ex) {
			con.rollback(); // 回退
			logger.error(ex);
			resp.addCommand(new StringCommand("-Error:" + ex.getMessage()));
			return -1;
		} finally {
			if (con != null)
				con.close();
		}
		return 0;
	}
}
