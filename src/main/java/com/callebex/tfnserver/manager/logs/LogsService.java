/*
 * Builds and executes one insert into pub_logs per call. The four-argument overload takes the
 * operator id, operator code and account-set id from the user info. It then delegates to the
 * seven-argument form with log type "5". The row's date is read from the database server through
 * the same connection. Nothing here commits, so the caller decides whether the row is kept.
 */
package com.callebex.tfnserver.manager.logs;

import com.callebex.np.auth.TUserinfo;
import com.callebex.sqlserver.sqlapi.SqlInsert;
import com.callebex.sqlserver.sqlapi.SqlInsertColumnvalue;
import com.callebex.sqlserver.sqlapi.SqlapiFactory;
import com.callebex.tfnserver.common.DbGetServerDate;

import java.sql.Connection;

public class LogsService {
	/**
	 * 系统日志，日志类型为 5
	 */
	public static void genSyslogs(Connection con, String sourceid, String memo,
			TUserinfo userinfo) throws Exception {
		String operatorid = userinfo.getOperatorid();
		String operatorcode = userinfo.getOperatorcode();
		String accountsetid = userinfo.getAccountsetid();

		genSyslogs(con, operatorid, operatorcode, accountsetid, sourceid,
				memo, "5");
	}

	/**
	 * 系统日志
	 */
	public static void genSyslogs(Connection con, String operatorid,
			String operatorcode, String accountsetid, String sourceid,
			String memo, String logstype) throws Exception {
		// Each column is paired with a numeric code that is passed through unchanged to
		// SqlInsertColumnvalue.
		SqlInsert si = new SqlInsert();
		si.table("pub_logs");
		// logsid is given the name pub_logs_seq rather than a literal key.
		si.addColumnvalue(new SqlInsertColumnvalue("logsid", "pub_logs_seq",
				3));
		si.addColumnvalue(new SqlInsertColumnvalue("logstype",logstype,
				0));
		si
				.addColumnvalue(new SqlInsertColumnvalue("logsdate",DbGetServerDate.GetDbServerdate(con),2));
		si.addColumnvalue(new SqlInsertColumnvalue("operatorid", operatorid,
				0));
		si.addColumnvalue(new SqlInsertColumnvalue("operatorcode",
				operatorcode, 1));
		si.addColumnvalue(new SqlInsertColumnvalue("accountsetid",
				accountsetid, 0));
		si.addColumnvalue(new SqlInsertColumnvalue("sourceid", sourceid,
				0));
		si.addColumnvalue(new SqlInsertColumnvalue("memo", memo,
				1));
		
		// Executes on the caller's connection without committing.
		SqlapiFactory.getDefault().execInsert(con, si);
	}
}
