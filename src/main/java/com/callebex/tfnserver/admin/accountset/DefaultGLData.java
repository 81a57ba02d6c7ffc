/*
 * Seeds an account set's general-ledger reference tables from tab-separated, GBK-encoded resource
 * files kept beside this class. Each gen method first builds an empty table model whose
 * primary-key column is tied to a named sequence. It then reads the resource after its header line
 * and checks the database for a row with the same account set and code. Only lines with no such
 * row are appended, and the whole model is saved in one call, so rerunning for the same account
 * set adds only codes not yet stored.
 */
package com.callebex.tfnserver.admin.accountset;

import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.sqlserver.sqlapi.SqlSelect;
import com.callebex.sqlserver.sqlhelper.SqlExecHelper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.util.Vector;

/**
 * 预置总账数据
 */
public class DefaultGLData {

	/**
	 * 现金流量
	 * 
	 * @param con
	 * @param accountsetid
	 * @throws Exception
	 */
	public void genCashflowItem(Connection con, String accountsetid) throws Exception {
		// 创建空的表模型
		DBTableModel dbmodel = this.createCashflowItemDbmodel();
		// 读取预置数据文件的内容
		InputStream in = DefaultGLData.class.getResourceAsStream("data/cashflowitem.txt");
		// The resource must be GBK encoded, or the Chinese names come out garbled.
		BufferedReader rd = new BufferedReader(new InputStreamReader(in, "GBK"));
		// 第一行为表头，跳过
		String line = rd.readLine();
		// The header line was already consumed by the readLine above, so the loop starts at the
		// first data line.
		while ((line = rd.readLine()) != null) {
			String[] ss = line.split("\t");
			// String.split drops trailing empty fields, so a line whose last column is blank is
			// skipped too. For example, "1\t1001\tCash\t0\t" yields four fields, fewer than five.
			if(ss==null||ss.length<5)continue;
			// Column order in the file is leaf flag, code, name, attribute flag, full name.
			String isleaf = ss[0];
			String cashflowcode = ss[1];
			String cashflowname = ss[2];
			String isatt = ss[3];
			String cashflowfullname = ss[4];
			SqlSelect select = new SqlSelect("t_gl_cashflowitem");
			select.addSelectcolumn("*");
			select.where("accountsetid", accountsetid);
			select.where("cashflowcode", cashflowcode);
			DBTableModel dm = SqlExecHelper.doSelect(con, select);
			// An existing row with this code in this account set is left as it is, which keeps
			// repeated runs from inserting duplicates.
			if(dm!=null&&dm.getRowCount()>0)continue;
			// The index is read before appendRow, so it points at the new row; on an empty model
			// it is 0.
			int row = dbmodel.getRowCount();
			dbmodel.appendRow();
			dbmodel.setItemValue(row, "isleaf", isleaf);
			dbmodel.setItemValue(row, "cashflowcode", cashflowcode);
			dbmodel.setItemValue(row, "cashflowname", cashflowname);
			dbmodel.setItemValue(row, "isatt", isatt);
			dbmodel.setItemValue(row, "accountsetid", accountsetid);
			dbmodel.setItemValue(row, "cashflowfullname", cashflowfullname);
		}
		// 关闭文件流
		rd.close();
		if (in != null)
			in.close();
		// 保存数据
		SqlExecHelper.doSave(con, dbmodel, "t_gl_cashflowitem", null);
	}

	/**
	 * Column names here must match those used in setItemValue and in t_gl_cashflowitem. cashflowid
	 * is never set by the caller and is marked as key with its sequence name.
	 */
	private DBTableModel createCashflowItemDbmodel() {
		Vector<DBColumnDisplayInfo> cols = new Vector<DBColumnDisplayInfo>();
		DBColumnDisplayInfo col = new DBColumnDisplayInfo("cashflowid", "number");
		col.setIspk(true);
		col.setSeqname("t_gl_cashflowitem_seq");
		cols.add(col);
		col = new DBColumnDisplayInfo("isleaf", "number");
		cols.add(col);
		col = new DBColumnDisplayInfo("cashflowcode", "varchar");
		cols.add(col);
		col = new DBColumnDisplayInfo("cashflowname", "varchar");
		cols.add(col);
		col = new DBColumnDisplayInfo("isatt", "number");
		cols.add(col);
		col = new DBColumnDisplayInfo("accountsetid", "number");
		cols.add(col);
		col = new DBColumnDisplayInfo("cashflowfullname", "varchar");
		cols.add(col);
		return new DBTableModel(cols);
	}

	/**
	 * 会计科目模板
	 *
	 * @param con
	 * @throws Exception
	 */
	public void genAccounttype(Connection con, String accountsetid) throws Exception {
		// 创建空的表模型
		DBTableModel dbmodel = this.createAccounttypeDbmodel();
		// 读取预置数据文件的内容
		InputStream in = DefaultGLData.class.getResourceAsStream("data/acctype.txt");
		BufferedReader rd = new BufferedReader(new InputStreamReader(in, "GBK"));
		// 第一行为表头，跳过
		String line = rd.readLine();
		while ((line = rd.readLine()) != null) {
			String[] ss = line.split("\t");
			// Column order in this file is code, name, leaf flag, type flag; lines with fewer than
			// four fields are skipped.
			if(ss==null||ss.length<4)continue;
			String accounttypecode = ss[0];
			String accounttypename = ss[1];
			String isleaf = ss[2];
			String typeflag = ss[3];
			SqlSelect select = new SqlSelect("t_gl_accounttype");
			select.addSelectcolumn("*");
			select.where("accountsetid", accountsetid);
			select.where("accounttypecode", accounttypecode);
			DBTableModel dm = SqlExecHelper.doSelect(con, select);
			if(dm!=null&&dm.getRowCount()>0)continue;
			int row = dbmodel.getRowCount();
			dbmodel.appendRow();
			dbmodel.setItemValue(row, "isleaf", isleaf);
			dbmodel.setItemValue(row, "accounttypecode", accounttypecode);
			dbmodel.setItemValue(row, "accounttypename", accounttypename);
			dbmodel.setItemValue(row, "typeflag", typeflag);
			dbmodel.setItemValue(row, "accountsetid", accountsetid);
		}
		// 关闭文件流
		rd.close();
		if (in != null)
			in.close();
		// 保存数据
		SqlExecHelper.doSave(con, dbmodel, "t_gl_accounttype", null);
	}

	/**
	 * Same layout as the cash-flow model, keyed by accounttypeid with its own sequence.
	 */
	private DBTableModel createAccounttypeDbmodel() {
		Vector<DBColumnDisplayInfo> cols = new Vector<DBColumnDisplayInfo>();
		DBColumnDisplayInfo col = new DBColumnDisplayInfo("accounttypeid", "number");
		col.setIspk(true);
		col.setSeqname("t_gl_accounttype_seq");
		cols.add(col);
		col = new DBColumnDisplayInfo("isleaf", "number");
		cols.add(col);
		col = new DBColumnDisplayInfo("accounttypecode", "varchar");
		cols.add(col);
		col = new DBColumnDisplayInfo("accounttypename", "varchar");
		cols.add(col);
		col = new DBColumnDisplayInfo("typeflag", "number");
		cols.add(col);
		col = new DBColumnDisplayInfo("accountsetid", "number");
		cols.add(col);
		return new DBTableModel(cols);
	}
}
