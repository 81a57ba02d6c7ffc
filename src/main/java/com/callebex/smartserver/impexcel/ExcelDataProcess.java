/*
 * Runs the generic Excel import as a set of commands that share one per-operator temporary table,
 * t_sys_excel_template_ followed by the operator id. One command queries a plan's importable
 * columns directly. Reading the Excel file and checking the data run in background threads. For
 * those two, the immediate reply carries only a transaction id, and each thread later hands its
 * full response to TransactionManager.setFinished. The read thread creates and fills the temporary
 * table, the save command writes the client's edits into it, and the drop command removes it.
 */
package com.callebex.smartserver.impexcel;

import com.callebex.np.auth.TUserinfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ResultCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.npserver.server.CurrentappHelper;
import com.callebex.npserver.server.RequestProcessorAdapter;
import com.callebex.npserver.server.TransactionManager;
import com.callebex.smartserver.impexcel.proc.ImportDataProc;
import com.callebex.smartserver.impexcel.proc.ReadDataProc;
import com.callebex.sqlserver.sqlapi.SqlJoinSelect;
import com.callebex.sqlserver.sqlapi.SqlSelect;
import com.callebex.sqlserver.sqlapi.SqlTable;
import com.callebex.sqlserver.sqlapi.SqlWhereJoincond;
import com.callebex.sqlserver.sqlapi.SqlWherecolumn;
import com.callebex.sqlserver.sqlhelper.SqlExecHelper;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Vector;

/**
 * 通用导入处理
 * 
 */
public class ExcelDataProcess extends RequestProcessorAdapter {

	@Override
	public int process(TUserinfo userinfo, ClientRequest req, ServerResponse resp) throws Exception {
		// Returns 0 whatever happens; success or failure reaches the client only through the
		// commands added to the response.
		String command = req.getCommand();
		onProcess(userinfo, req, resp, command);
		return 0;
	}

	private void onProcess(TUserinfo userinfo, ClientRequest req, ServerResponse resp, String command) throws Exception {
		Connection con = null;
		try {
			// Only the plan-column query uses this connection; the other handlers open their own,
			// and an unmatched command just commits and closes it without adding a reply.
			con = getConnection();
			if (command.equals("smart:通用导入:查询方案导入字段")) {
				onQueryPlanColumn(con, userinfo, req, resp);
			} else if (command.equals("smart:通用导入:读取临时数据")) {
				onTemplateData(userinfo, req, resp);
			} else if (command.equals("smart:通用导入:保存临时数据")) {
				onSaveTemplateData(userinfo, req, resp);
			} else if (command.equals("smart:通用导入:校验导入数据")) {
				onImportTemplateData(userinfo, req, resp);
			} else if (command.equals("smart:通用导入:删除临时表")) {
				onDropTemplateTable(userinfo, req, resp);
			}
			con.commit();
		} catch (Exception ex) {
			con.rollback(); // 回退
			ex.printStackTrace();
			logger.error(ex);
			resp.addCommand(new StringCommand("-Error:" + ex.getMessage()));
		} finally {
			if (con != null)
				con.close();
		}
	}

	/**
	 * 查询方案导入字段
	 */
	private void onQueryPlanColumn(Connection con, TUserinfo userinfo, ClientRequest req, ServerResponse resp) throws Exception {
		String planname = ((StringCommand) req.commandAt(1)).getString();
		// Joins plan detail rows (a) to plan documents (b) on seqid, keeping the named plan's rows
		// whose impflag is "1".
		SqlJoinSelect jselect = new SqlJoinSelect();
		jselect.addTable(new SqlTable("t_sys_impexp_dtl\ta"));
		jselect.addTable(new SqlTable("t_sys_impexp_doc b"));
		jselect.addSelectcolumn("a.exceltitle plantitle");
		jselect.addSelectcolumn("a.seqdtlid planseqdtlid");
		jselect.where.addJoincond(new SqlWhereJoincond(new SqlWherecolumn("a.seqid"), new SqlWherecolumn("b.seqid"), true));
		jselect.where("b.planname", planname);
		jselect.where("a.impflag", "1");
		// nvl turns a null initvalue into the same text it is compared with, so this keeps detail
		// rows that have no initial value; a row whose initvalue is exactly that text passes as
		// well.
		jselect.where("nvl(a.initvalue,'-9999999999999')", "=", "-9999999999999", 1);
		// Rows come back in sortno order with two columns, plantitle and planseqdtlid.
		jselect.orderAsc("a.sortno");
		DBTableModel dbmodel = SqlExecHelper.doSelect(con, jselect);
		DataCommand dc = new DataCommand();
		dc.setDbmodel(dbmodel);
		resp.addCommand(new StringCommand("+OK"));
		resp.addCommand(dc);
	}

	/**
	 * 读取临时数据
	 */
	private void onTemplateData(TUserinfo userinfo, ClientRequest req, ServerResponse resp) throws Exception {
		// Expected request layout: index 1 holds the parameters filename and planname, index 2 the
		// title model, and index 3 the info model.
		ParamCommand pcmd = (ParamCommand) req.commandAt(1);
		DataCommand titlecmd = (DataCommand) req.commandAt(2);
		DataCommand infocmd = (DataCommand) req.commandAt(3);
		String filename = pcmd.getValue("filename");
		String planname = pcmd.getValue("planname");
		DBTableModel titledm = titlecmd.getDbmodel();
		DBTableModel infodm = infocmd.getDbmodel();
		try {
			// The transaction id is allocated before the thread starts, so the client can poll for
			// the thread's result with the id returned here.
			int transactionid = TransactionManager.getInstance().allowTransactionid();
			ExcelDataThread t = new ExcelDataThread(filename, planname, titledm, infodm, transactionid, userinfo);
			t.start();
			ServerResponse.respTranscation(resp, transactionid);
		} catch (Exception ex) {
			logger.error("error", ex);
			resp.addCommand(new StringCommand("-Error:" + ex.getMessage()));
		}

	}

	/**
	 * Canonical paths resolve ".." and links before comparing. A separator is appended to the base
	 * so a sibling shares no prefix: with base /app/up, the file /app/upload/x is tested against
	 * "/app/up/" and fails, and the directory itself is not counted as inside.
	 */
	private static boolean isInsideDir(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		String path = file.getCanonicalPath();
		return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}

	/**
	 * Holds copies of the request values so the import can run after the request handler has
	 * returned.
	 */
	class ExcelDataThread extends Thread {
		int transactionid;
		String filename;
		String planname = null;
		DBTableModel titledm = null;
		DBTableModel infodm = null;
		TUserinfo userinfo = null;

		public ExcelDataThread(String filename, String planname, DBTableModel titledm, DBTableModel infodm, int transactionid, TUserinfo userinfo) {
			this.transactionid = transactionid;
			this.filename = filename;
			this.planname = planname;
			this.titledm = titledm;
			this.infodm = infodm;
			this.userinfo = userinfo;
		}

		@Override
		public void run() {
			ServerResponse resp1 = new ServerResponse();
			Connection con = null;
			try {
				con = getConnection();
				ReadDataProc proc = new ReadDataProc();
				proc.setTransactionid(transactionid);
				// The plan's title mapping is built from the client's title model before the plan
				// is looked up; it is later passed to readexcel.
				HashMap<String, String> titlemap = proc.onComparePlanTitle(con, titledm);
				SqlSelect select = new SqlSelect("t_sys_impexp_doc"); // 导入文档
				select.addSelectcolumn("*");
				select.where("planname", planname);
				DBTableModel masterdm = SqlExecHelper.doSelect(con, select);
				// An unknown plan name or a plan with no detail rows throws, which rolls back and
				// stores an "-Error:" response for the transaction.
				if (masterdm == null || masterdm.getRowCount() == 0) {
					throw new Exception("没有找到导入方案：" + planname);
				}
				String seqid = masterdm.getItemValue(0, "seqid");
				select = new SqlSelect("t_sys_impexp_dtl"); // 导入文档明细
				select.addSelectcolumn("*");
				select.where("seqid", seqid);
				select.orderAsc("sortno");
				DBTableModel detaildm = SqlExecHelper.doSelect(con, select);
				if (detaildm == null || detaildm.getRowCount() == 0) {
					throw new Exception("没有找到导入方案明细：" + planname);
				}
				// The operator's temporary table is created from the plan detail rows before the
				// file is read into it.
				proc.onCreatTable(con, detaildm, userinfo.getOperatorid());
				File repodir = new File(CurrentappHelper.getClassesdir(), "上传EXCEL文件");
				repodir.mkdirs();
				File targetfile = new File(repodir, filename);
				// A filename such as "../x.xls" resolves outside the upload directory and is
				// rejected before any file is read.
				if (!isInsideDir(repodir, targetfile)) {
					throw new Exception("文件名不正确：" + filename);
				}
				proc.readexcel(con, targetfile, planname, infodm, userinfo.getOperatorid(), titlemap);
				DBTableModel dm = proc.getTemplateDbmodel(con, userinfo.getOperatorid());
				appendTranscationmsg("读取EXCEL临时数据完成！", transactionid);
				DataCommand dc = new DataCommand();
				dc.setDbmodel(dm);
				DataCommand detaildc = new DataCommand();
				detaildc.setDbmodel(detaildm);
				// On success the stored response holds "+OK", then the temporary data, then the
				// plan detail rows.
				resp1.addCommand(new StringCommand("+OK"));
				resp1.addCommand(dc);
				resp1.addCommand(detaildc);
				con.commit();
			} catch (Exception ex) {
				rollback(con);
				logger.error(ex);
				resp1.addCommand(new StringCommand("-Error:" + ex.getMessage()));
			} finally {
				// Runs in finally, so the transaction is marked finished with either the success
				// or the error response.
				TransactionManager.getInstance().setFinished(transactionid, resp1);
				close(con);
			}
		}
	}

	/**
	 * 保存临时数据
	 */
	private void onSaveTemplateData(TUserinfo userinfo, ClientRequest req, ServerResponse resp) throws Exception {
		DataCommand dc = (DataCommand) req.commandAt(1);
		DBTableModel dbmodel = dc.getDbmodel();
		Connection con = null;
		try {
			con = getConnection();
			// Each operator has its own table; operator id 12 gives t_sys_excel_template_12.
			String tablename = "t_sys_excel_template_" + userinfo.getOperatorid();
			ResultCommand rc = SqlExecHelper.doSave(con, dbmodel, tablename, tablename);
			// doSave reports failure through a nonzero result code rather than an exception, so it
			// is turned into one here to reach the rollback path.
			if (rc.getResult() != 0)
				throw new Exception(rc.getMessage());
			con.commit();
			resp.addCommand(new StringCommand("+OK"));
			resp.addCommand(rc);
		} catch (Exception ex) {
			con.rollback(); // 回退
			logger.error(ex);
			resp.addCommand(new StringCommand("-Error:" + ex.getMessage()));
		} finally {
			if (con != null)
				con.close();
		}
	}

	/**
	 * 校验临时数据
	 */
	private void onImportTemplateData(TUserinfo userinfo, ClientRequest req, ServerResponse resp) throws Exception {
		// The plan name is the request's second command.
		String planname = ((StringCommand) req.commandAt(1)).getString();
		try {
			int transactionid = TransactionManager.getInstance().allowTransactionid();
			ImportDataThread t = new ImportDataThread(planname, transactionid, userinfo);
			t.start();
			ServerResponse.respTranscation(resp, transactionid);
		} catch (Exception ex) {
			logger.error("error", ex);
			resp.addCommand(new StringCommand("-Error:" + ex.getMessage()));
		}

	}

	class ImportDataThread extends Thread {
		int transactionid;
		String planname = null;
		TUserinfo userinfo = null;

		public ImportDataThread(String planname, int transactionid, TUserinfo userinfo) {
			this.transactionid = transactionid;
			this.planname = planname;
			this.userinfo = userinfo;
		}

		@Override
		public void run() {
			ServerResponse resp1 = new ServerResponse();
			Connection con = null;
			try {
				con = getConnection();
				ImportDataProc proc = new ImportDataProc();
				proc.setTransactionid(transactionid);
				// onCheckData fills this model, which is sent back as the check result.
				DBTableModel returndm = createReturnDbmodel();
				proc.onCheckData(con, planname, userinfo, returndm);
				// The check's writes are committed before the reply is built; a failure anywhere
				// rolls them back.
				con.commit();
				DataCommand dc = new DataCommand();
				dc.setDbmodel(returndm);
				resp1.addCommand(new StringCommand("+OK"));
				resp1.addCommand(dc);
			} catch (Exception ex) {
				rollback(con);
				logger.error(ex);
				resp1.addCommand(new StringCommand("-Error:" + ex.getMessage()));
			} finally {
				TransactionManager.getInstance().setFinished(transactionid, resp1);
				close(con);
			}
		}

		/**
		 * The result has three columns: message and flag as varchar, and pkid as number.
		 */
		private DBTableModel createReturnDbmodel() {
			Vector<DBColumnDisplayInfo> infos = new Vector<DBColumnDisplayInfo>();
			DBColumnDisplayInfo col = new DBColumnDisplayInfo("message", "varchar");
			infos.add(col);
			col = new DBColumnDisplayInfo("flag", "varchar");
			infos.add(col);
			col = new DBColumnDisplayInfo("pkid", "number");
			infos.add(col);
			return new DBTableModel(infos);
		}
	}

	/**
	 * 删除临时表
	 */
	private void onDropTemplateTable(TUserinfo userinfo, ClientRequest req, ServerResponse resp) throws Exception {
		Connection con = null;
		Statement stmt = null;
		// The table name comes from the operator id, so a user drops only their own temporary
		// table.
		String sql = "drop table t_sys_excel_template_" + userinfo.getOperatorid();
		try {
			con = getConnection();
			stmt = con.createStatement();
			// A SQLException from the drop, such as when the table does not exist, is only logged,
			// so the command still commits and answers "+OK".
			try {
				stmt.execute(sql);
			} catch (SQLException ex) {
				logger.error(ex);
			}
			con.commit();
			resp.addCommand(new StringCommand("+OK"));
		} catch (Exception ex) {
			con.rollback(); // 回退
			ex.printStackTrace();
			resp.addCommand(new StringCommand("-Error:" + ex.getMessage()));
		} finally {
			if (stmt != null)
				stmt.close();
			if (con != null)
				con.close();
		}
	}

}
