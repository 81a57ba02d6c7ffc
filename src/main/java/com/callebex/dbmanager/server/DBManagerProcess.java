/*
 * Routes database-management commands. A command found in the static cmds list is handed to the
 * service that DMServiceFaced picks for the configured database, using a fresh connection. It then
 * goes on to the superclass process, whose result is returned. Unlisted commands return -1 without
 * touching the response. Service failures are handled inside doprocess: it rolls back, adds an
 * "-ERROR:" line and logs, so they do not reach the caller.
 */
package com.callebex.dbmanager.server;

import com.callebex.np.auth.TUserinfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.npserver.server.RequestProcessorAdapter;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 数据库管理
 */
public class DBManagerProcess extends RequestProcessorAdapter {

	/**
	 * Filled once at class load and shared by all instances. getCommands returns this same mutable
	 * list, so changes made through it alter routing.
	 */
	private static List<String> cmds = new ArrayList<String>();

	static {
		cmds.add(DMServiceFaced.CMD_QUERYTABLE);
		cmds.add(DMServiceFaced.CMD_QUERYCOLUMN);
		cmds.add(DMServiceFaced.CMD_QUERYALLTABLE);
		cmds.add(DMServiceFaced.CMD_SAVETABLE);
		cmds.add(DMServiceFaced.CMD_QUERYVIEWCOLUMN);
		cmds.add(DMServiceFaced.CMD_DELETE_TABLE_OR_COLUMN);
		cmds.add(DMServiceFaced.CMD_CREATE_ALL);
		cmds.add(DMServiceFaced.CMD_DELETE_VIEW);
		cmds.add(DMServiceFaced.CMD_DELETESELECTTABLE);
		cmds.add(DMServiceFaced.CMD_DELETESELECTCOLUMN);
		cmds.add(DMServiceFaced.CM_SELECTBALANCE);
	}

	public int process(TUserinfo userinfo, ClientRequest req,
			ServerResponse resp) throws Exception {
		String cmd = req.getCommand();
		for (String c : cmds) {
			if (cmd.equals(c)) {
				doprocess(cmd, req, resp, userinfo);
				// Reached even when doprocess failed, because doprocess catches its exceptions.
				// The superclass result is returned in both cases.
				return super.process(userinfo, req, resp);
			}
		}

		return -1;
	}

	private void doprocess(String cmd, ClientRequest req, ServerResponse resp,
			TUserinfo userinfo) {
		Connection con = null;
		try {
			con = super.getConnection();
			// getService returns null for an unrecognised database type. The call on the next line
			// then throws NullPointerException, which lands in the catch and becomes an "-ERROR:"
			// reply.
			DMServiceIF service = DMServiceFaced.getService(con);
			service.process(cmd, req, resp, userinfo);
			con.commit();
		} catch (Exception e) {
			if (con != null) {
				try {
					// A failing rollback is swallowed so the error line is still added and logged.
					con.rollback();
				} catch (SQLException e1) {

				}
			}
			resp.addCommand(new StringCommand("-ERROR:" + e.getMessage()));
			logger.error("error", e);
		} finally {
			if (con != null) {
				try {
					con.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static List<String> getCommands() {
		return cmds;
	}

}
