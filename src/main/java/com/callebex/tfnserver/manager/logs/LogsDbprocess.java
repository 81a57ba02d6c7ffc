/*
 * Writes operation log rows for a single request command. It reads a flag from the request's
 * parameter command and calls LogsService.genSyslogs with the caller's operator id, operator code
 * and account-set id. Flag 1 or 2 writes one row; flag 3 writes one row per new or changed row of
 * the client's table model. All inserts share one connection and are committed together. On an
 * exception they are rolled back and an error string is returned.
 */
package com.callebex.tfnserver.manager.logs;

import com.callebex.np.auth.TUserinfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.npserver.server.RequestProcessorAdapter;

import java.sql.Connection;

public class LogsDbprocess extends RequestProcessorAdapter {

	@Override
	public int process(TUserinfo userinfo, ClientRequest req,
			ServerResponse resp) throws Exception {
		String cmd = req.getCommand();
		// Any other command returns -1 and adds nothing to the response.
		if ( !cmd.equals("SYS:生成系统日志"))
			return -1;
		Connection con = null;
		
		try {
			con = this.getConnection();
			String operatorid = userinfo.getOperatorid();
			String operatorcode = userinfo.getOperatorcode();
			String accountsetid = userinfo.getAccountsetid();
			// Command index 1 must be a ParamCommand, and when the flag is 3, index 2 must be a
			// DataCommand.
			ParamCommand pc = (ParamCommand) req.commandAt(1);
			
			// A flag other than 1, 2 or 3 writes nothing but still commits and replies +OK.
			String flag = pc.getValue("flag");
			
			// 记录系统操作日志
			if (flag.equals("1")) {
				// 其它日志信息
				String logstype = pc.getValue("logstype");
				String memo = pc.getValue("memo");
				// Passes "0" as the source id, and uses the log type and memo supplied by the
				// client.
				LogsService.genSyslogs(con, operatorid, operatorcode,
						accountsetid,"0", memo, logstype);

			} 
			// 删除日志信息
			else if(flag.equals("2")) {
				String seqid = pc.getValue("seqid");
				String tablename = pc.getValue("tablename");
				
				// The deleted row's key goes into sourceid, with the log type fixed at "5".
				LogsService.genSyslogs(con, operatorid, operatorcode,
						accountsetid, seqid, "删除数据，表名："+tablename,
						"5");

			} 
			// 新增及修改数据日志
			else if(flag.equals("3")){
				String tablename = pc.getValue("tablename");
				String pkcolname = pc.getValue("pkcolname");
				DataCommand dc = (DataCommand) req.commandAt(2);
				DBTableModel dm = dc.getDbmodel();
				String seqid = null;
				// Rows whose status is neither 1 nor 2 are skipped. For example, three rows with
				// statuses 1, 0 and 2 produce two log rows.
				for (int row = 0; row < dm.getRowCount(); row++) {
					// 取出单据的修改状态：1 新增，2 修改
					seqid = dm.getItemValue(row, pkcolname);
					if (dm.getdbStatus(row)==1) {
						LogsService.genSyslogs(con, operatorid, operatorcode,
								accountsetid, seqid, "新增数据，表名："+tablename, "5");

					} else if (dm.getdbStatus(row) == 2) {
						LogsService.genSyslogs(con, operatorid, operatorcode,
								accountsetid, seqid, "修改数据，表名："+tablename, "5");
					} 
				}
			}
			// One commit covers every insert above, so either all of them are kept or none are.
			con.commit();
			resp.addCommand(new StringCommand("+OK"));
		} catch (Exception e) {
			con.rollback();
			logger.error(e);
			// The client gets the exception message prefixed with -Error:.
			resp.addCommand(new StringCommand("-Error:" + e.getMessage()));
			return -1;
		} finally {
			// Runs after either the commit or the rollback, so the connection is closed in both
			// cases.
			if (con != null)
				con.close();
		}
		return 0;
	}

}
