/*
 * Saves or deletes account set rows sent by the client, doing the work in a background thread
 * tracked by a transaction id. process takes the table model from the DataCommand at index 1 and
 * the mode string from the StringCommand at index 2. OnSave stores the model in the shared dm
 * field, reserves a transaction id, starts SaveAccountsetThead and replies with the id. Unless the
 * mode is the delete marker, the thread saves the rows to t_sys_accountset, checks names of rows
 * with status 1 or 2 for duplicates, and seeds default data for status 1 rows through
 * AccountsetSaveFaced. In delete mode it clears each status 3 row's dependent data through
 * AccountsetDeleteFaced before saving the model; one commit covers the whole request.
 */
package com.callebex.tfnserver.admin.accountset;

import com.callebex.np.auth.TUserinfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ResultCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.npserver.server.RequestProcessorAdapter;
import com.callebex.npserver.server.TransactionManager;
import com.callebex.sqlserver.sqlapi.SqlSelect;
import com.callebex.sqlserver.sqlhelper.SqlExecHelper;

import java.sql.Connection;

/**
 * <p>
 * Title:科目/账套保存
 * </p>
 * <p>
 * Description:科目/账套保存
 * </p>
 */

public class AccountsetSaveDbprocess extends RequestProcessorAdapter {

	DBTableModel dm;

	public int process(TUserinfo userinfo, ClientRequest req,
			ServerResponse resp) throws Exception {
		// Command 1 must be a DataCommand and command 2 a StringCommand; the string selects save
		// or delete mode.
		DataCommand dc = (DataCommand) req.commandAt(1);
		StringCommand sc = (StringCommand) req.commandAt(2);
		String delflag = sc.getString();
		OnSave(userinfo, dc, resp, delflag);
		return 0;
	}

	private int OnSave(TUserinfo userinfo, DataCommand dc, ServerResponse resp,
			String delflag) {
		// The model is kept on the processor instance, and the thread started below reads it from
		// there rather than from its own fields.
		dm = dc.getDbmodel();
		try {
			int transactionid = TransactionManager.getInstance()
					.allowTransactionid();
			SaveAccountsetThead thread = new SaveAccountsetThead(userinfo,
					transactionid, resp, delflag);
			thread.start();
			ServerResponse.respTranscation(resp, transactionid);

		} catch (Exception e) {
			logger.error("error", e);
			resp.addCommand(new StringCommand("-Error:" + e.getMessage()));
		}
		return 0;
	}

	class SaveAccountsetThead extends Thread {
		TUserinfo userinfo;

		int transactionid;

		ServerResponse resp;

		String delflag;

		/**
		 * 构造函数
		 * 
		 * @param userinfo
		 * @param p_transactionid
		 * @param resp
		 * @param delflag
		 */
		public SaveAccountsetThead(TUserinfo userinfo, int p_transactionid,
				ServerResponse resp, String delflag) {
			this.userinfo = userinfo;
			this.transactionid = p_transactionid;
			this.resp = resp;
			this.delflag = delflag;
		}

		public void run() {
			ServerResponse finishedresp = new ServerResponse();
			Connection con = null;
			try {
				con = getConnection();
				ResultCommand rc = null;
				setTransactionid(transactionid);

				// Any value other than the exact delete marker takes the save path.
				if (!delflag.equals("删除记录")) {
					appendTranscationmsg("保存账套信息");
					String accountsetname = null;
					// 去掉账套名称的前后空格
					for (int row = 0; row < dm.getRowCount(); row++) {
						accountsetname = dm.getItemValue(row, "accountsetname");
						accountsetname = accountsetname.trim();
						dm.setItemValue(row, "accountsetname", accountsetname);
					}

					// Saves every row in one call before the loop; the loop then reads each row's
					// accountsetid from rc's line results at the model's column index, pairing
					// model row k with line result k.
					rc = SqlExecHelper.doSave(con, dm, "t_sys_accountset",
							"t_sys_accountset");

					for (int k = 0; k < dm.getRowCount(); k++) {
						int index = dm.getColumnindex("accountsetid");
						String accountsetid = rc.getLineresult(k)
								.elementAt(index);
						String companyname = dm.getItemValue(k,
								"companyname");
						appendTranscationmsg("检查账套名称");
						accountsetname = dm.getItemValue(k, "accountsetname");

						// The name check runs after the save, so it sees the newly written name
						// and excludes this row by its own id.
						if (dm.getdbStatus(k) == 1
								|| dm.getdbStatus(k) == 2) {
							oncheckAccountName(con, accountsetname, accountsetid);
						}

						// Status 1 rows also get their company name set, the same default-data
						// chain as the import processor, and the preset accounts.
						if (dm.getdbStatus(k) == 1) {

							AccountsetSaveFaced faced = new AccountsetSaveFaced();

							faced.setCipCompname(con, accountsetid, companyname);

							appendTranscationmsg("生成账套参数");
							faced.genSysParam(con, accountsetid);

							appendTranscationmsg("生成账套总账缺省数据");
							faced.genGLData(con, accountsetid);

							appendTranscationmsg("生成账套凭证字");
							faced.genVouType(con, accountsetid);

							appendTranscationmsg("生成账套缺省财务和业务账龄方案");
							faced.genCaseData(con, accountsetid);

							appendTranscationmsg("生成账套固定资产缺省数据");
							faced.genFAData(con, accountsetid);

							appendTranscationmsg("生成账套业务缺省数据");
							faced.genBusidata(con, accountsetid);

							appendTranscationmsg("生成账套缺省扩展信息");
							faced.genExtData(con, accountsetid);

							appendTranscationmsg("生成业务凭证模板");
							faced.genBusiVouData(con, userinfo, accountsetid);

							// Preset accounts are generated after the voucher templates and are
							// the last step for the row.
							faced.genPreaccount(con, accountsetid);

							appendTranscationmsg("账套保存完毕");

								appendTranscationmsg("服务器已处理完成,关闭窗口后继续操作--在会计期间功能中设置期间及在用户管理功能中账套授权");

						} 
					}
					
				} else if (delflag.equals("删除记录")) {
					appendTranscationmsg("删除账套信息");
					// 遍历每条账套记录
					for (int k = 0; k < dm.getRowCount(); k++) {
						// 获取accountsetid
						int index = dm.getColumnindex("accountsetid");
						String accountsetid = dm.getItemValue(k, index);

						// Only rows with status 3 are processed; their dependent tables are
						// emptied before the model is saved.
						if (dm.getdbStatus(k) == 3) {
							System.out.println("dfasdfasdf");
							AccountsetDeleteFaced faced = new AccountsetDeleteFaced();

							appendTranscationmsg("删除账套参数");
							faced.onDeleteSysParam(con, accountsetid);

							appendTranscationmsg("删除账套总账缺省数据");
							faced.onDeleteGLData(con, accountsetid);

							appendTranscationmsg("删除账套凭证字数据");
							faced.onDeleteVoutype(con, accountsetid);

							appendTranscationmsg("删除账套固定资产缺省数据");
							faced.onDeleteFAData(con, accountsetid);

							appendTranscationmsg("删除账套业务缺省数据");
							faced.onDeleteBusiData(con, accountsetid);

							appendTranscationmsg("删除缺省扩展信息");
							faced.onDeleteExtData(con, accountsetid);

							appendTranscationmsg("删除缺省业务凭证模板");
							faced.onDeleteBusiVouData(con, accountsetid);
							
							faced.onDeletePreaccount(con, accountsetid);
							
							// This save runs inside the loop, once per status 3 row, after that
							// row's dependent data has been deleted.
							rc = SqlExecHelper.doSave(con, dm,
									"t_sys_accountset", "t_sys_accountset");
						}
					}

					appendTranscationmsg("账套删除完毕");

				}

				// One commit for all rows, so a duplicate name or any failing step rolls back the
				// whole request through the catch below.
				con.commit();
				finishedresp.addCommand(new StringCommand("+OK"));

				// On the delete path rc stays null when no row has status 3.
				finishedresp.addCommand(rc);
			} catch (Exception e) {
				rollback(con);
				logger.error(e);
				finishedresp.addCommand(new StringCommand("-Error:" + e.getMessage()));
			} finally {
				// Runs on success and failure alike, so the final response is always handed to
				// TransactionManager before the connection is closed.
				TransactionManager.getInstance().setFinished(transactionid,
						finishedresp);
				close(con);
			}

		}

	}

	/**
	 * 保存的时候检查账套名称是否重复
	 * 
	 * @param con
	 * @param accountsetname
	 * @param accountsetid
	 */
	private void oncheckAccountName(Connection con, String accountsetname,
			String accountsetid) throws Exception {
		// Looks for another account set with the same name, that is an equal accountsetname and a
		// different accountsetid; for example, saving id 5 as "A" fails if id 3 is already named
		// "A", but not when only id 5 has that name.
		SqlSelect select = new SqlSelect("t_sys_accountset");
		select.addSelectcolumn("*");
		select.where("accountsetname", "=", accountsetname,
				1);
		select.where("accountsetid", "<>", accountsetid,
				0);

		select.setForupdate(true);
		DBTableModel dbmodel = SqlExecHelper.doSelect(con, select);
		// Throwing here aborts the thread's work, so the caller's catch rolls back everything
		// saved so far in this request.
		if (dbmodel != null && dbmodel.getRowCount() > 0)
			throw new Exception("账套名称（" + accountsetname + "）重复，保存失败");
	}

	/**
	 * 后台 执行事务id
	 */
	int transactionid = -1;

	public int getTransactionid() {
		return transactionid;
	}

	public void setTransactionid(int transactionid) {
		this.transactionid = transactionid;
	}

	/**
	 * 返回执行的消息
	 * 
	 * @param msg
	 */
	void appendTranscationmsg(String msg) {
		System.out.println(msg);
		// Until setTransactionid runs, the id is -1, so messages go only to standard output.
		if (transactionid < 0)
			return;
		TransactionManager tm = TransactionManager.getInstance();
		tm.appendMessage(transactionid, msg);
	}

}
