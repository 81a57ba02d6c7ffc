/*
 * Imports spreadsheet rows, already staged in a per-operator template table, into a target table
 * described by an import plan. The plan master gives the target table, key column, key sequence
 * and account-set flag, and the plan detail marks which columns form the unique key. An optional
 * plug-in class named in the plan runs checks before the import, after each inserted row, and once
 * after all rows. Rows that repeat a key inside the batch are marked first. Every other row is
 * then checked against the database, given a new key, inserted and flagged in the staging table,
 * with a commit per row unless the plug-in asks for a single transaction.
 */
package com.callebex.smartserver.impexcel.proc;

import com.callebex.np.auth.TUserinfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.npserver.server.TransactionManager;
import com.callebex.sqlserver.sqlapi.SqlTable;
import com.callebex.sqlserver.sqlapi.SqlUpdate;
import com.callebex.sqlserver.sqlapi.SqlapiFactory;
import com.callebex.tfnserver.baseimpexp.dynamicclass.DynamicInterface;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

public class ImportDataSTE {

	/**
	 * The transaction id selects where progress messages go; a negative id sends them to the
	 * console only.
	 */
	public ImportDataSTE(int transactionid) {
		this.transactionid = transactionid;
	}

	public void onImportSTE(Connection con, DBTableModel planmaster,
			DBTableModel plandetail, DBTableModel datamodel,
			TUserinfo userinfo, DBTableModel returndm) throws Exception {
		DynamicInterface impinterface = null;
		Class clss = null;

		String dynamicclassname = planmaster.getItemValue(0,
				"dynamicclassname");
		if (dynamicclassname != null && dynamicclassname.length() > 0) {
			try {
				// The post-processing class is optional. A missing class or one that cannot be
				// instantiated aborts the import.
				clss = Class.forName(dynamicclassname);
			} catch (ClassNotFoundException e) {
				throw new Exception("没有找到后期处理类" + dynamicclassname);
			}
			try {
				impinterface = (DynamicInterface) clss.newInstance();
			} catch (InstantiationException e2) {
				throw new Exception("不能创建后期处理类" + dynamicclassname);
			} catch (IllegalAccessException e2) {
				throw new Exception("不能创建后期处理类" + dynamicclassname);
			}
		}
		// When the plug-in requests one transaction, per-row commits are skipped so every insert
		// waits for the final commit, and the first failing row aborts the whole import.
		boolean isOneTransfer = false;
		HashMap<String, String> nvpair = null;
		if (impinterface != null) {
			try {
				nvpair = impinterface.onBeforeCheck(con, datamodel, userinfo);
			} catch (Exception e1) {
				throw new Exception("Excel数据检查失败：" + e1.getMessage());
			}
			isOneTransfer = impinterface.isOneTransaction();

		}
		// 获取模板控制信息
		String inserttoctable = planmaster.getItemValue(0, "inserttoctable");
		String docpk = planmaster.getItemValue(0, "docpk");
		String docseq = planmaster.getItemValue(0, "docseq");
		String accountsetflag = planmaster.getItemValue(0, "accountsetflag");

		// 获取唯一性列的信息
		Vector<String> uniquecolnames = new Vector<String>();
		HashMap<String, String> titlemap = new HashMap<String, String>();
		HashMap<String, String> coltypemap = new HashMap<String, String>();
		HashMap<String, String> valuemap = new HashMap<String, String>();
		String onlycolname = null;

		String idxtitle = null;
		// Plan detail rows with onlyflag "1" form the unique key, and their Excel titles are
		// joined with commas, so titles A and B give "A,B".
		for (int r = 0; r < plandetail.getRowCount(); r++) {
			if (plandetail.getItemValue(r, "onlyflag").equals("1")) {
				onlycolname = plandetail.getItemValue(r, "colname");
				uniquecolnames.add(onlycolname);
				coltypemap.put(onlycolname, plandetail.getItemValue(r,
						"coltype"));
				if (idxtitle == null || idxtitle.length() == 0) {
					idxtitle = plandetail.getItemValue(r, "exceltitle");
				} else {
					idxtitle = idxtitle + ","
							+ plandetail.getItemValue(r, "exceltitle");
				}
				titlemap.put(onlycolname, plandetail.getItemValue(r,
						"exceltitle"));
			}
		}

		// 检查逐条录入列的列值是否重复
		ArrayList<Integer> errnum = new ArrayList<Integer>();
		if (idxtitle != null && idxtitle.length() > 0) {
			ArrayList<Integer> list = null;
			String[] idxcolnames = idxtitle.split(",");
			// The index groups data rows by their values in the title columns; each map entry
			// holds the row indexes that share one key.
			datamodel.createIndex(idxcolnames);

			// 将校验信息录入到校验列，并置逐条录入列数据为无效
			for (String key : datamodel.getIndexmap().keySet()) {

				list = datamodel.getIndexmap().get(key);
				try {
					// A group with more than one row is a duplicate inside the batch. The
					// exception is caught at once so the message lands in every row of the group,
					// and those rows are recorded in errnum. For example, rows 2 and 5 give a
					// message ending in "3,6", using 1-based numbers with the trailing comma
					// removed.
					if (list.size() > 1) {
						String errmsg = "待导入数据中，唯一列：" + idxtitle
								+ ",存在重复数据.行号";
						for (int i = 0; i < list.size(); i++) {
							errmsg += (list.get(i) + 1) + ",";
						}
						errmsg = errmsg.substring(0, errmsg.length() - 1);
						throw new Exception(errmsg);

					}
				} catch (Exception e) {
					e.printStackTrace();
					con.rollback();
					for (int i = 0; i < list.size(); i++) {
						datamodel.setItemValue(list.get(i), "校验信息", e
								.getMessage());
						errnum.add(list.get(i));
					}
				}

			}

		}

		String colname = null;
		String title = null;
		String value = null;
		String docpkid = null;
		SqlUpdate update = null;
		int successcnt = 0;
		int errorcnt = 0;
		ImportInsertHelper helper = new ImportInsertHelper();
		if (inserttoctable.equalsIgnoreCase("t_gl_accountbalance")) {
			helper.onLoadExttypemodel(con, userinfo.getAccountsetid(),
					"T_GL_ACCOUNT");
		}
		for (int row = 0; row < datamodel.getRowCount(); row++) {

			try {
				// Rows marked as batch duplicates fail here. The catch block leaves their earlier
				// duplicate message in place, because it only writes 校验信息 for rows not in errnum.
				if (errnum.contains(row)) {
					throw new Exception("在待导入数据中有重复记录");
				}

				// 根据唯一性的设定，查询数据库
				docpkid = null;
				valuemap.clear();
				// Key values are read by Excel title but stored by column name, because the
				// database duplicate check uses column names.
				for (int k = 0; k < uniquecolnames.size(); k++) {
					colname = uniquecolnames.get(k);
					title = titlemap.get(colname);
					value = datamodel.getItemValue(row, titlemap.get(colname));
					if (value == null || value.length() == 0) {
						throw new Exception("唯一列：" + title + "的值不能为空！");
					}
					valuemap.put(colname, value);
				}

				// A nonzero result means the database already holds a row with the same key
				// values.
				int result = helper.hasDuplicate(con, inserttoctable, docpk,
						accountsetflag, uniquecolnames, coltypemap, valuemap,
						userinfo.getAccountsetid());
				if (result != 0) {
					throw new Exception("数据库中存在相同记录，不能导入");
				}

				// 根据投入表中的相关信息取主键值
				docpkid = helper.getdocpkid(con, inserttoctable, docseq, docpk);
				if (docpkid.equals("")) {
					throw new Exception("取主键失败");
				}

				helper.onInsertData(con, datamodel, row, inserttoctable,
						docpk, docpkid, null, null, null, null,
						accountsetflag, plandetail, true, false, userinfo);

				if (impinterface != null) {
					try {
						impinterface.onAfterCheck(con,  docpkid, userinfo,nvpair);
					} catch (Exception e1) {
						throw new Exception("Excel数据检查失败：" + e1.getMessage());
					}

				}
				// 将数据录入标志-成功

				update = new SqlUpdate();
				// The success flag is written to the staging table for this operator, matched by
				// the row's pkid, and mirrored into the data model.
				update.table = new SqlTable("t_sys_excel_template_"
						+ userinfo.getOperatorid());
				update.columnvalue("导入标记", "导入成功", 1);
				update.where("pkid", datamodel.getItemValue(row, "pkid"));
				SqlapiFactory.getDefault().execUpdate(con, update);

				datamodel.setItemValue(row, "校验信息", "导入成功");
				datamodel.setItemValue(row, "导入标记", "导入成功");
				if (!isOneTransfer) {
					con.commit();
				}
				successcnt++;
				// A progress message is sent every 10 successful rows; in single-transaction mode
				// it says "checked", because nothing has been committed yet.
				if (isOneTransfer) {
					if (successcnt % 10 == 0) {
						this
								.appendTranscationmsg("已经检查：" + successcnt + "条记录");
					}
				} else {
					if (successcnt % 10 == 0) {
						this
								.appendTranscationmsg("已经导入：" + successcnt + "条记录");
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
				// In per-row mode the rollback drops only this row's work. In single-transaction
				// mode it also drops every earlier row, and the rethrow stops the loop.
				con.rollback();
				if (!errnum.contains(row)) {
					datamodel.setItemValue(row, "校验信息", e.getMessage());
				}
				this.appendTranscationmsg("第" + (row + 1) + "条记录校验失败:"
						+ e.getMessage());
				errorcnt++;
				if (isOneTransfer) {
					throw new Exception(e);
				}

			}finally{
				// The finally block records every processed row in returndm, including a row whose
				// failure is rethrown, with its current message and import flag.
				int nr=returndm.getRowCount();
				returndm.appendRow();
				returndm.setItemValue(nr, "pkid", datamodel.getItemValue(row, "pkid"));
				returndm.setItemValue(nr, "message", datamodel.getItemValue(row, "校验信息"));
				returndm.setItemValue(nr, "flag", datamodel.getItemValue(row, "导入标记"));
			}
		} // for

		if (impinterface != null) {
			try {
				impinterface.onAfterImp(con, datamodel, userinfo);
			} catch (Exception e1) {
				// In per-row mode, rows committed earlier stay in the database even when this
				// final plug-in step fails.
				con.rollback();
				throw new Exception("Excel数据检查失败：" + e1.getMessage());
			}

		}
		con.commit();
		this.appendTranscationmsg("数据校验导入完成，共计成功导入：" + successcnt
				+ "条记录，失败：" + errorcnt + "条");

	}	
	int transactionid=-1;
	
	
	public int getTransactionid() {
		return transactionid;
	}

	public void setTransactionid(int transactionid) {
		this.transactionid = transactionid;
		
	}
	 /**
	  * The message is always printed, and it is forwarded to the transaction log only for a
	  * non-negative transaction id.
	  */
	 void appendTranscationmsg(String msg) {
		System.out.println(msg);
		if (transactionid < 0) {
			return;
		} else {
			TransactionManager.getInstance().appendMessage(transactionid, msg);
		}

	}
}
