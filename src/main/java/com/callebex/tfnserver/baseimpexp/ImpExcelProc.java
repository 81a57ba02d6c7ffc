/*
 * Imports an .xls workbook into database tables, one sheet at a time, driven by import plans read
 * from t_sys_impexp_v, and then runs a per-sheet post-processing class. impexcel calls readexcel
 * and then dobasedata. readexcel turns each data row into an insert for a header table and, when
 * the plan asks, a detail table. It maps cells through plan rows, resolves lookup values with
 * genvalue and checks for existing rows with gethasnum. It fills vecpk with the header keys it
 * used and datadms with the raw cell values. dobasedata reads both, so it must run after
 * readexcel. Progress goes to standard output and, once a transaction id is set, to
 * TransactionManager.
 */
package com.callebex.tfnserver.baseimpexp;

import com.callebex.np.auth.TUserinfo;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.npserver.server.TransactionManager;
import com.callebex.sqlserver.sqlapi.SqlDelete;
import com.callebex.sqlserver.sqlapi.SqlInsert;
import com.callebex.sqlserver.sqlapi.SqlSelect;
import com.callebex.sqlserver.sqlapi.SqlTable;
import com.callebex.sqlserver.sqlapi.SqlWheresubcond;
import com.callebex.sqlserver.sqlapi.SqlapiFactory;
import com.callebex.sqlserver.sqlhelper.SqlExecHelper;
import com.callebex.tfnserver.baseimpexp.dynamicclass.DynamicInterface;
import com.callebex.tpexp.tpserver.server.SequenceService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Category;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * EXCEL导入类
 */
public class ImpExcelProc {
	Category logger = Category.getInstance(ImpExcelProc.class);

	/**
	 * Shared by every select, insert and delete here and passed on to the post-processing hooks.
	 */
	Connection con = null;

	/**
	 * Supplies the accountset id written to accountsetid columns and used as a query filter, and
	 * is passed to the hooks.
	 */
	TUserinfo userinfo = null;

	/**
	 * Collects row-level error text during readexcel, one message per line. impexcel reports it as
	 * a single message before post-processing.
	 */
	StringBuffer sb = null;

	/**
	 * Per sheet name, the header-table keys inserted or reused while reading, without duplicates.
	 * dobasedata calls onAfterCheck once for each of them.
	 */
	private HashMap<String, Vector<String>> vecpk = new HashMap<String, Vector<String>>();

	/**
	 * Per sheet name, the sheet's rows with the Excel titles as column names, for the plan class.
	 */
	private HashMap<String, DBTableModel> datadms = new HashMap<String, DBTableModel>();

	public ImpExcelProc(Connection con, TUserinfo userinfo) {
		this.con = con;
		this.userinfo = userinfo;
	}

	/**
	 * Resets the error buffer and reads every sheet named in baseinfo. It then runs
	 * post-processing for the same names and finally empties vecpk, so keys from one import are
	 * not replayed in the next.
	 */
	protected void impexcel(File targetfile, String filename, String baseinfo)
			throws Exception {
		sb = new StringBuffer();

		appendTranscationmsg("开始上传EXCEL到服务器");
		appendTranscationmsg("上传EXCEL到服务器完毕");

		appendTranscationmsg("开始读取EXCEL数据");

		readexcel(targetfile, baseinfo);

		appendTranscationmsg("EXCEL数据读取完成");

		if (sb != null && sb.length() > 0) {
			appendTranscationmsg("错误：" + sb.toString());
		}

		appendTranscationmsg("开始进行数据的后期处理");

		dobasedata(baseinfo);

		vecpk.clear();

		appendTranscationmsg("数据的后期处理完成");
	}

	/**
	 * A workbook that cannot be opened is reported and the method returns normally. datadms then
	 * holds nothing for these sheets, so dobasedata skips them.
	 */
	protected void readexcel(File targetfile, String baseinfo) throws Exception {
		String filename = targetfile.getPath();
		HSSFWorkbook workbook;
		try {
			workbook = new HSSFWorkbook(new FileInputStream(filename));
		} catch (FileNotFoundException e) {
			appendTranscationmsg("读取EXCEL数据失败");
			e.printStackTrace();
			logger.error(e.getMessage());
			return;
		} catch (IOException e) {
			appendTranscationmsg("读取EXCEL数据失败");
			e.printStackTrace();
			logger.error(e.getMessage());
			return;
		}

		// baseinfo is a colon-separated list of sheet names, for example "Dept:Staff", processed
		// in that order.
		String[] base = baseinfo.split(":");

		int sheetnum = workbook.getNumberOfSheets();

		HSSFSheet sheet = null;

		for (int i = 0; i < base.length; i++) { // #基本数据循环
			// #获取基本数据信息

			Vector<String> vec = new Vector<String>();
			String basename = base[i];
			// The key list is registered before the sheet is looked up, so dobasedata finds a list
			// even for a sheet that was skipped.
			vecpk.put(basename, vec);

			appendTranscationmsg("开始读入EXCEL中" + basename + "的数据信息");

			boolean findflag = false;
			int sheetdx = -1;
			// Sheet names must match exactly, including case. The first matching sheet wins.
			for (int j = 0; j < sheetnum; j++) {
				sheet = workbook.getSheetAt(j);
				String sheetname = sheet.getSheetName(); // #页签名称
				if (basename.equals(sheetname)) {
					findflag = true;
					sheetdx = j;
					break;
				} else {
					findflag = false;
				}
			}

			if (!findflag) {
				appendTranscationmsg(basename + "信息读入失败，" + "没有找到" + basename
						+ "的数据信息");
				continue;
			}

			// #获取基本信息对应的上传信息在表中的信息(导入导出方案)
			DBTableModel dm = getplaninfo(basename);
			// Without plan rows the sheet is reported and skipped, and nothing is inserted for it.
			if (dm == null || dm.getRowCount() == 0) {
				appendTranscationmsg("没找到信息：" + basename + "的导入导出方案");
				continue;
			}

			// Table-level settings are taken from the first plan row only, which is the lowest
			// sortno that getplaninfo returns.
			String ifdocdtl = dm.getItemValue(0, "ifdocdtl"); // #是否是单据表体
			String inserttoctable = dm.getItemValue(0, "inserttoctable"); // #单据表
			String docpk = dm.getItemValue(0, "docpk"); // #单据表主键
			String docseq = dm.getItemValue(0, "docseq"); // #单据表序列
			String insertdtltable = dm.getItemValue(0, "insertdtltable"); // #单据表体表
			String dtlpk = dm.getItemValue(0, "dtlpk"); // #单据表体表主键
			String dtlseq = dm.getItemValue(0, "dtlseq"); // #表体表序列
			String docundtlcol = dm.getItemValue(0, "docundtlcol"); // #表体表关联表头的列名
			String accountsetflag = dm.getItemValue(0, "accountsetflag"); // #是否有资金帐套

			
			// Voucher plans are diverted to the _temp tables and their sequences, so imported
			// voucher rows never go directly into the main voucher tables.
			if (inserttoctable.equalsIgnoreCase("t_gl_voucher")) {
				inserttoctable = "t_gl_voucher_temp";
				docseq = "t_gl_voucher_temp_seq";
			}
			if (insertdtltable.equalsIgnoreCase("t_gl_voucherentry")) {
				insertdtltable = "t_gl_voucherentry_temp";
				dtlseq = "t_gl_voucherentry_temp_seq";
			}
			// #获取基本信息对应的上传信息在表中的信息(导入导出方案) end

			// #获取页中的数据记录
			sheet = workbook.getSheetAt(sheetdx);

			// getLastRowNum is zero-based, so a sheet whose last used row is index 10 gives 11
			// rows, with row 0 as the title.
			int rows = sheet.getLastRowNum() + 1;

			HSSFRow row = sheet.getRow(0);
			// getLastCellNum is one past the last cell index, so it counts the columns to scan in
			// every data row.
			int cells = row.getLastCellNum();

			Vector<String> vectitle = new Vector<String>(); // #保存excel的数据标题字段名，通过该字段名取正确的上传信息
			// Titles are collected by column index. Blank or non-text, non-numeric header cells
			// hold null, and their columns are not read.
			for (short c = 0; c < cells; c++) {
				HSSFCell cell = row.getCell(c);

				if (cell == null || cell.getCellType() == HSSFCell.CELL_TYPE_BLANK) { // #忽略为空的列
					vectitle.add(null);
					continue;
				}

				switch (cell.getCellType()) {
				case HSSFCell.CELL_TYPE_NUMERIC: // 数字
					// A numeric title becomes its double text, for example 5 becomes "5.0", and
					// the plan's exceltitle must match that text.
					String s = String.valueOf(cell.getNumericCellValue());
					s = s.replaceAll(" ", "");
					vectitle.add(s);
					break;
				case HSSFCell.CELL_TYPE_STRING: // 字符串
					s = cell.getStringCellValue();
					s = s.replaceAll(" ", "");
					vectitle.add(s);
					break;
				default:
					vectitle.add(null);
					continue;
				}
			}

			// #end
			Vector<DBColumnDisplayInfo> datacols = new Vector<DBColumnDisplayInfo>();
			for (String title : vectitle) {
				if (title != null)
					datacols.add(new DBColumnDisplayInfo(title, "varchar"));
			}
			// One varchar column per non-null title, so a cell is stored by its title and never by
			// its position.
			DBTableModel datadm = new DBTableModel(datacols);
			datadms.put(basename, datadm);

			SqlInsert insertdoc = null; // 插入单据表的插入信息
			SqlInsert insertdtl = null; // 插入单据表体的插入信息
			SqlDelete deldocsql = null; // 删除单据表的删除信息
			SqlDelete deldtlsql = null; // 删除单据表体的删除信息

			String pkid = "";

			String value = "";

			HashMap<String, String> tvmap = new HashMap<String, String>(); // 用于存储excel的列对应名称和值

			HashMap<String, String[]> keyvmap = new HashMap<String, String[]>(); // 用于存储excel是否存在的依据

			// j + 1 in the messages is the row number as Excel shows it.
			for (int j = 1; j < rows; j++) { // #页签的数据记录循环 0是字段标题

				tvmap.clear();

				keyvmap.clear();

				String docpkid = "";

				// #单据表处理
				insertdoc = new SqlInsert();
				insertdoc.table = new SqlTable(inserttoctable);
				// The key is drawn before an empty sheet row is skipped, so an empty row still
				// uses up one sequence value. An empty key skips the row and records an error.
				pkid = getdocpkid(inserttoctable, docseq, docpk);

				if (pkid.equals("")) {
					String str = "取信息：" + basename + "的第" + String.valueOf(j + 1)
							+ "行的主键失败";
					sb.append(str + "\n");
					continue;
				}
				insertdoc.columnvalue(docpk, pkid, 3);
				// accountsetid is written to the header only when the plan flags the table as
				// per-accountset. The detail insert below always gets it.
				if (accountsetflag.equals("1")) {
					insertdoc.columnvalue("accountsetid", userinfo
							.getAccountsetid(), 0);
				}
				// #单据表处理 end
				// #单据表体处理
				if (ifdocdtl.equals("1")) { // #有单据表体的处理
					insertdtl = new SqlInsert();
					insertdtl.table = new SqlTable(insertdtltable);
					// The detail key column receives the sequence name with code 3, the same code
					// the header uses for its drawn key value.
					insertdtl.columnvalue(dtlpk, dtlseq, 3); // 表体表主键
					insertdtl.columnvalue("accountsetid", userinfo
							.getAccountsetid(), 0);
				}

				// 单据表体处理 end

				row = sheet.getRow(j);
				if (row == null)
					continue;
				// The raw-value row is added only for rows that exist in the sheet, so datadm rows
				// do not line up with sheet row numbers when some rows are empty.
				datadm.appendRow();

				for (short c = 0; c < cells; c++) { // #列循环
					System.err.println("==================" + String.valueOf(c));
					HSSFCell cell = row.getCell(c);

					if (cell == null)
						continue;

					switch (cell.getCellType()) {
					case HSSFCell.CELL_TYPE_NUMERIC:
						SimpleDateFormat sdf = null;

						// Date-formatted numeric cells become "yyyy-MM-dd HH:mm:ss" text. Other
						// numbers keep their double text.
						if (HSSFDateUtil.isCellDateFormatted(cell)) {
							sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							value = sdf.format(cell.getDateCellValue());
						} else {
							value = String.valueOf(cell.getNumericCellValue());
							// Removes a trailing ".0": 12.0 gives "12", 12.5 stays "12.5", and
							// 1.0E7 stays "1.0E7" because it does not end in ".0".
							if (value != null && !value.equals("")
									&& value.endsWith(".0")) {
								value = value.substring(0, value
										.lastIndexOf("."));
							}
						}
						break;
					case HSSFCell.CELL_TYPE_STRING:
						value = cell.getStringCellValue();
						break;
					case HSSFCell.CELL_TYPE_FORMULA:
						// Formula cells use their cached result. A numeric result keeps its ".0",
						// so 3 gives "3.0".
						if (cell.getCachedFormulaResultType() == HSSFCell.CELL_TYPE_NUMERIC)
							value = String.valueOf(cell.getNumericCellValue());
						else if (cell.getCachedFormulaResultType() == HSSFCell.CELL_TYPE_STRING)
							value = cell.getStringCellValue();
						else
							value = null;
						break;
					case HSSFCell.CELL_TYPE_BLANK:
						value = null;
						break;
					case HSSFCell.CELL_TYPE_BOOLEAN:
						value = null;
						break;
					case HSSFCell.CELL_TYPE_ERROR:
						value = null;
						break;
					default:
					}

					if (value != null && value.length() > 0) {
						value = value.trim();
					}
					// The cell's column index is used to pick its title from vectitle; a column
					// without a title is skipped.
					String excol = vectitle.get(c); // #excel中的列名称
					if (excol == null)
						continue;
					// The trimmed cell value goes into the raw-value table before any plan lookup,
					// so hooks see the Excel text and not looked-up ids.
					datadm.setItemValue(datadm.getRowCount() - 1, excol, value);
					// The plan row is found by matching the Excel title against exceltitle. Titles
					// with no plan row are reported and ignored.
					int fr = dm.searchColumnvalue("exceltitle", excol);
					if (fr < 0) {
						String str = "没找到信息：" + basename + "的导入方案对应的excel列"
								+ excol;
						sb.append(str + "\n");
						continue;
					}

					String colname = dm.getItemValue(fr, "colname"); // #列名称
					String uniontable = dm.getItemValue(fr, "uniontable"); // #关联表，主要获取具体默认值，或通过关联条件获取标识
					String wheres = dm.getItemValue(fr, "wheres"); // #关联条件
					String unioncol = dm.getItemValue(fr, "unioncol"); // #关联列
					String getcol = dm.getItemValue(fr, "getcol"); // #导入到的列名称
					String impflag = dm.getItemValue(fr, "impflag"); // #导入标识
					String expflag = dm.getItemValue(fr, "expflag"); // #导出标识
					String docflag = dm.getItemValue(fr, "docflag"); // #写入单据表标识
					String dtlflag = dm.getItemValue(fr, "dtlflag"); // #写入单据表体标识
					String onlyflag = dm.getItemValue(fr, "onlyflag"); // #是否的组合关键字：当前用于判断一个关键字是否在表已经存在
					String initvalue = dm.getItemValue(fr, "initvalue"); // #初始值
					String ifdate = dm.getItemValue(fr, "ifdate");// #是否时间类型
					String ifaccountset = dm.getItemValue(fr, "ifaccountset"); // #是否有账套

					// Columns that have an initvalue are not taken from the cell here. They are
					// written from the plan after the cell loop.
					if (impflag.equals("1")
							&& (initvalue == null || initvalue.equals(""))) { // #需要导入，并且没有初始值

						// Only non-empty cells go through the lookup. When the lookup fails it
						// returns "", and the column is then left out of the inserts.
						if (value != null && value.length() > 0) { // #excel中单元格数据不为空

							// #导入时截取固定值
							value = genvalue(value, uniontable, wheres,
									unioncol, getcol, ifaccountset, tvmap,
									excol, j);
							// 导入时截取固定值 end
						}

						// tvmap holds "colname:value" for each title already processed in this
						// row. getparam reads it, so a bracket parameter must come from a column
						// to the left.
						if (value != null && value.length() != 0) {
							tvmap.put(excol, colname + ":" + value); // #保存正确的列和值
							// Plan columns flagged with onlyflag together form the key that
							// decides whether a header row already exists.
							if (onlyflag.equals("1")) {
								keyvmap.put(colname, new String[] { value,
										ifdate });
							}
							// The write type depends on the cell type. Code 2 is used for dates
							// and for text flagged ifdate, 1 for other text, formula, boolean and
							// error cells, and 0 for plain numbers.
							switch (cell.getCellType()) {
							case HSSFCell.CELL_TYPE_NUMERIC:
								SimpleDateFormat sdf = null;

								// For date cells the value is formatted again from the cell, so it
								// replaces whatever genvalue returned.
								if (HSSFDateUtil.isCellDateFormatted(cell)) {
									sdf = new SimpleDateFormat(
											"yyyy-MM-dd HH:mm:ss");
									value = sdf.format(cell.getDateCellValue());
									if (value != null && value.length() > 0) {
										value = value.trim();
									}
									if (docflag.equals("1")) {
										insertdoc.columnvalue(colname, value, 2);
									}
									if (dtlflag.equals("1")) {
										insertdtl.columnvalue(colname, value, 2);
									}
								} else {

									if (docflag.equals("1")) {
										insertdoc.columnvalue(colname, value, 0);
									}
									if (dtlflag.equals("1")) {
										insertdtl.columnvalue(colname, value, 0);
									}
								}
								break;
							case HSSFCell.CELL_TYPE_STRING:
								if (docflag.equals("1")) {
									if (ifdate.equals("1")) {
										insertdoc.columnvalue(colname, value, 2);
									} else {
										insertdoc.columnvalue(colname, value, 1);
									}

								}
								if (dtlflag.equals("1")) {
									if (ifdate.equals("1")) {
										insertdtl.columnvalue(colname, value, 2);
									} else {
										insertdtl.columnvalue(colname, value, 1);
									}

								}
								break;
							case HSSFCell.CELL_TYPE_FORMULA:
								if (docflag.equals("1")) {
									insertdoc.columnvalue(colname, value, 1);
								}
								if (dtlflag.equals("1")) {
									insertdtl.columnvalue(colname, value, 1);
								}
								break;
							case HSSFCell.CELL_TYPE_BLANK:
								if (docflag.equals("1")) {
									if (ifdate.equals("1")) {
										insertdoc.columnvalue(colname, value, 2);
									} else {
										insertdoc.columnvalue(colname, value, 1);
									}
								}
								if (dtlflag.equals("1")) {
									if (ifdate.equals("1")) {
										insertdtl.columnvalue(colname, value, 2);
									} else {
										insertdtl.columnvalue(colname, value, 1);
									}
								}
								break;
							case HSSFCell.CELL_TYPE_BOOLEAN:
								if (docflag.equals("1")) {
									insertdoc.columnvalue(colname, value, 1);
								}
								if (dtlflag.equals("1")) {
									insertdtl.columnvalue(colname, value, 1);
								}
								break;
							case HSSFCell.CELL_TYPE_ERROR:
								if (docflag.equals("1")) {
									insertdoc.columnvalue(colname, value, 1);
								}
								if (dtlflag.equals("1")) {
									insertdtl.columnvalue(colname, value, 1);
								}
								break;
							default:

							}
						}
					}
				}

				appendTranscationmsg("开始插入信息:" + basename + "的第"
						+ String.valueOf(j + 1) + "行");

				// Returns the key of an existing header row that matches every onlyflag value, or
				// "" when there is no match or no onlyflag column had a value.
				docpkid = gethasnum(inserttoctable, accountsetflag, keyvmap,
						docpk);

				// A delete on the header table by the existing key is built only when a matching
				// row was found.
				if (!docpkid.equals("")) {
					deldocsql = new SqlDelete();
					deldocsql.table = new SqlTable(inserttoctable);
					deldocsql.where.addSubcond(new SqlWheresubcond(docpk, "=",
							docpkid, 0));
				}

				// Single-table plans delete the existing row and then insert the new one under the
				// freshly drawn key, so re-importing a row replaces it.
				if (deldocsql != null && !ifdocdtl.equals("1")) {
					appendTranscationmsg("信息：" + basename + "的第"
							+ String.valueOf(j + 1) + "行的编码列重复，正在执行删除");
					if (deldtlsql != null) {
						SqlapiFactory.getDefault().execDelete(con, deldtlsql);
					}
					SqlapiFactory.getDefault().execDelete(con, deldocsql);
				}

				// Plan rows with an initvalue are written as text (code 1) on every row, whether
				// or not the sheet has a matching column.
				for (int k = 0; k < dm.getRowCount(); k++) { // #导入导出方案的列循环
					String colname = dm.getItemValue(k, "colname"); // #列名称
					String initvalue = dm.getItemValue(k, "initvalue"); // #初始值
					String docflag = dm.getItemValue(k, "docflag"); // #写入单据表标识
					String dtlflag = dm.getItemValue(k, "dtlflag"); // #写入单据表体标识
					if (initvalue != null && !initvalue.equals("")) {
						if (docflag.equals("1")) {
							insertdoc.columnvalue(colname, initvalue, 1);
						}
						if (dtlflag.equals("1")) {
							insertdtl.columnvalue(colname, initvalue, 1);
						}
					}
				}
				// Without a detail table every row inserts a header row under pkid.
				if (!ifdocdtl.equals("1")) {
					SqlapiFactory.getDefault().execInsert(con, insertdoc);
					if (!vecpk.get(basename).contains(pkid)) {
						vecpk.get(basename).add(pkid);
					}
					
				} else {
					// No existing header row: a new header row is inserted, and the detail row is
					// linked to it through docundtlcol.
					if (docpkid.equals("")) {
						SqlapiFactory.getDefault().execInsert(con, insertdoc);
						if (!vecpk.get(basename).contains(pkid)) {
							vecpk.get(basename).add(pkid);
						}
						if (insertdtl != null) {
							insertdtl.columnvalue(docundtlcol, pkid, 0);
							SqlapiFactory.getDefault()
									.execInsert(con, insertdtl);
						}
					} else {
						// An existing header row is reused. Only a detail row is added under
						// docpkid, so Excel rows that share the onlyflag values collect as several
						// detail rows of one header.
						if (insertdtl != null) {
							if (!vecpk.get(basename).contains(docpkid)) {
								vecpk.get(basename).add(docpkid);
							}
							insertdtl.columnvalue(docundtlcol, docpkid, 0);
							SqlapiFactory.getDefault()
									.execInsert(con, insertdtl);
						}
					}
				}

				appendTranscationmsg("信息:" + basename + "的第"
						+ String.valueOf(j + 1) + "行插入完成");
			}

			appendTranscationmsg("信息:" + basename + "处理完成");
		}
	}

	/**
	 * Selects plan rows whose pagename starts with basename, ordered by sortno, so "Dept" also
	 * matches a page named "DeptType". On a query error it reports the failure and returns null,
	 * which callers treat as no plan.
	 */
	protected DBTableModel getplaninfo(String basename) {
		SqlSelect sc = new SqlSelect("t_sys_impexp_v");
		sc.addSelectcolumn("*");
		sc.where.addSubcond(new SqlWheresubcond("pagename", "like", basename
				+ "%", 1));
		sc.orderAsc("sortno");

		DBTableModel dm = null;
		try {
			dm = SqlExecHelper.doSelect(con, sc);
		} catch (Exception e) {
			logger.error(e.getMessage());
			appendTranscationmsg("读取信息:" + basename + "的导入导出方案出错");
		}
		return dm;
	}

	/**
	 * Lookup tables keyed by uniontable followed by wheres. genvalue uses a stored table instead
	 * of querying again.
	 */
	HashMap<String, DBTableModel> unmap = new HashMap<String, DBTableModel>();

	/**
	 * Turns a cell value into the value to store. Without uniontable and wheres the cell value is
	 * returned unchanged. Otherwise fixed keyword labels are tried first, then a row of uniontable
	 * whose unioncol equals the cell value supplies getcol. row is used only in error messages.
	 */
	protected String genvalue(String value, String uniontable, String wheres,
			String unioncol, String getcol, String ifaccountset,
			HashMap<String, String> tvmap, String exceltitle, int row) {
		if ((uniontable == null || uniontable.equals(""))
				&& (wheres == null || wheres.equals("")))
			return value;

		
		// EXCEL 标识性字段处理
		if (!getcommonkey(wheres, value).equals("")) {
			// A keyword label that getcommonkey does not recognise yields "", and the code falls
			// through to a database lookup with the same wheres.
			return getcommonkey(wheres, value);
		}
		//end
		
		// #查看否更新过map
		String unkey = uniontable + wheres;

		// A stored table is searched in memory only. A miss gives "" without adding an error line.
		if (unmap.containsKey(unkey)) {

			DBTableModel tmpdm = unmap.get(unkey);
			// When wheres has a [title] parameter, the match also requires parmcol to equal the
			// value stored for that title earlier in the row.
			String parms = getparam(wheres, tvmap);

			String[] coldex = null;
			String[] valdex = null;

			if (parms != null && !parms.equals("")) {
				int dex = parms.indexOf(":");
				String parmcol = parms.substring(0, dex);
				String parmval = parms.substring(dex + 1);
				coldex = new String[] { unioncol, parmcol };
				valdex = new String[] { value, parmval };
			} else {
				coldex = new String[] { unioncol };
				valdex = new String[] { value };
			}

			// The index is built on unioncol and, if present, the parameter column, and only the
			// first matching row is used.
			tmpdm.createIndex(coldex);
			int[] tr = tmpdm.searchByindex(valdex);
			if (tr == null || tr.length <= 0) {
				value = "";
			} else {
				value = tmpdm.getItemValue(tr[0], getcol);
			}
		} else {

			// Loads the whole uniontable, limited to the user's accountset when ifaccountset is 1.
			SqlSelect sc = new SqlSelect(uniontable);
			sc.addSelectcolumn("*");

			if (ifaccountset.equals("1")) {
				sc.where.addSubcond(new SqlWheresubcond("accountsetid", "=",
						userinfo.getAccountsetid(), 0));
			}

			// A wheres without brackets is sent as SQL condition text, combined with " and 1"
			// compared to 1. A wheres with brackets is applied only by the in-memory search below.
			if (wheres != null && !wheres.equals("") && wheres.indexOf("[") < 0
					&& wheres.indexOf("]") < 0) {
				sc.where.addSubcond(new SqlWheresubcond(wheres + " and 1", "=",
						"1", 0));
			}

			DBTableModel dm = null;

			try {
				dm = SqlExecHelper.doSelect(con, sc);
			} catch (Exception e) {
				logger.error(e.getMessage());
				String str = "读取excel第" + String.valueOf(row) + "行，" + "列"
						+ exceltitle + "对应值：" + value + " 的关联列：" + unioncol
						+ "的值出错";
				sb.append(str + "\n");
			}

			// An empty result, a failed query or no matching row each add an error line and give
			// "".
			if (dm != null && dm.getRowCount() > 0) {
				String parms = getparam(wheres, tvmap);
				String[] coldex = null;
				String[] valdex = null;
				if (parms != null && !parms.equals("")) {
					int dex = parms.indexOf(":");
					String parmcol = parms.substring(0, dex);
					String parmval = parms.substring(dex + 1);
					coldex = new String[] { unioncol, parmcol };
					valdex = new String[] { value, parmval };
				} else {
					coldex = new String[] { unioncol };
					valdex = new String[] { value };
				}
				dm.createIndex(coldex);
				int[] tr = dm.searchByindex(valdex);
				if (tr != null && tr.length > 0) {
					value = dm.getItemValue(tr[0], getcol);
				} else {
					String str = "读取excel第" + String.valueOf(row) + "行，" + "列"
							+ exceltitle + "对应值：" + value + " 的关联列：" + unioncol
							+ "的值没有找到";
					sb.append(str + "\n");
					value = "";
				}
			} else {
				String str = "读取excel第" + String.valueOf(row) + "行，" + "列"
						+ exceltitle + "对应值：" + value + " 的关联列：" + unioncol
						+ "的值没有找到";
				sb.append(str + "\n");
				value = "";
			}
		}
		return value;
	}

	/**
	 * Builds the existence check on docpk, adding the accountset filter when accountsetflag is 1.
	 * Each key is compared as a date (code 2) or as text (code 1), depending on its ifdate flag.
	 */
	protected String gethasnum(String inserttoctable, String accountsetflag,
			HashMap<String, String[]> map, String docpk) {
		SqlSelect sc = new SqlSelect(inserttoctable);
		sc.addSelectcolumn(docpk);

		if (accountsetflag.equals("1")) {
			sc.where.addSubcond(new SqlWheresubcond("accountsetid", "=",
					userinfo.getAccountsetid(), 0));
		}
		// With no onlyflag values no query runs, so every row counts as new.
		if (map == null || map.isEmpty())
			return "";
		for (Map.Entry<String, String[]> entry : map.entrySet()) {
			String key = entry.getKey();
			String[] str = entry.getValue();
			String value = str[0];
			String ifdate = str[1];
			if (ifdate.equals("1")) {
				sc.where.addSubcond(new SqlWheresubcond(key, "=", value, 2));
			} else {
				sc.where.addSubcond(new SqlWheresubcond(key, "=", value, 1));
			}
		}

		DBTableModel dm = null;

		try {
			dm = SqlExecHelper.doSelect(con, sc);
		} catch (Exception e) {
			logger.error(e.getMessage());
		}

		if (dm == null || dm.getRowCount() == 0)
			return "";

		// Only the first matching row's key is used, even when several rows match.
		return dm.getItemValue(0, docpk);
	}

	/**
	 * Draws the next header key. Oracle reads nextval of docseq from dual, and a query failure is
	 * rethrown and aborts the import. SQL Server uses SequenceService. Any other database returns
	 * "", so every row is skipped.
	 */
	protected String getdocpkid(String inserttoctable, String docseq,
			String docpk) throws Exception {
		SqlSelect sc = null;
		String pkid = "";
		if (SqlapiFactory.defaultdb.equals("oracle")) {
			sc = new SqlSelect("dual");
			sc.addSelectcolumn(docseq + ".nextval docpk");
			DBTableModel dm = null;

			try {
				dm = SqlExecHelper.doSelect(con, sc);
			} catch (Exception e) {
				logger.error(e.getMessage());
				throw new Exception(e.getMessage());
			}

			if (dm == null || dm.getRowCount() == 0)
				return "";
			pkid = dm.getItemValue(0, "docpk");
		} else if (SqlapiFactory.defaultdb.equals("sqlserver")) {
			// SequenceService receives the sequence name together with the table and key column.
			pkid = SequenceService.genSqlserverSequence(con, 
					docseq,inserttoctable, docpk);
		}
		return pkid;
	}

	/**
	 * The class named in a sheet's plan must implement DynamicInterface and have a public
	 * no-argument constructor. A sheet with no plan, no class name, an unknown class or one that
	 * cannot be created, or a sheet not read, is skipped. Per sheet: onBeforeCheck once, onAfterCheck
	 * for each of its keys, onAfterImp once. A hook's exception ends the import.
	 */
	protected void dobasedata(String baseinfo) throws Exception {
		DynamicInterface postproc = null;
		Class clss = null;
		String[] base = baseinfo.split(":");

		String basename = "";
		for (int i = 0; i < base.length; i++) {
			basename = base[i];
			// The plan is read again for each name. A name whose plan is missing is skipped even
			// if its sheet was read.
			DBTableModel dm = getplaninfo(basename);
			if (dm == null || dm.getRowCount() == 0)
				continue;

			String dynamicclassname = dm.getItemValue(0, "dynamicclassname"); // 操作类名

			if (dynamicclassname == null || dynamicclassname.equals(""))
				continue;
			try {
				clss = Class.forName(dynamicclassname);
			} catch (ClassNotFoundException e1) {
				appendTranscationmsg("没有找到后期处理类" + dynamicclassname);
				e1.printStackTrace();
				logger.error(e1.getMessage());
				continue;
			}

			try {
				postproc = (DynamicInterface) clss.newInstance();
			} catch (InstantiationException e) {
				e.printStackTrace();
				appendTranscationmsg("不能创建后期处理类" + dynamicclassname);
				continue;
			} catch (IllegalAccessException e) {
				e.printStackTrace();
				appendTranscationmsg("不能创建后期处理类" + dynamicclassname);
				continue;
			}
			// datadms has an entry only for sheets that were found and had a plan, so other names
			// stop here without calling any hook.
			DBTableModel datadm = datadms.get(basename);
			if (datadm == null)
				continue;
			appendTranscationmsg("开始执行:" + basename + "的后期处理");
			HashMap<String, String> pair = postproc.onBeforeCheck(con, datadm, userinfo);
			// vecpk holds every header key inserted or reused for this sheet, each once, in the
			// order first seen.
			for (String pkid : vecpk.get(basename)) {
				postproc.onAfterCheck(con, pkid, userinfo, pair);
			}
			postproc.onAfterImp(con, datadm, userinfo);
		}
	}

	/**
	 * Maps fixed labels to codes for four keyword conditions. For every other wheres it returns
	 * "", and genvalue then uses the table lookup.
	 */
	protected String getcommonkey(String wheres, String cellvalue) {
		String value = "";
		if (wheres == null || wheres.equals(""))
			return value;
		// For SYS_LOTMGR an empty cell or "否" gives "0" and "是" gives "1". Any other text gives
		// "".
		if (wheres.equalsIgnoreCase("keyword='SYS_LOTMGR'")) {
			if (cellvalue == null || cellvalue.equals("")
					|| cellvalue.equals("否")) {
				value = "0";
			}
			if (cellvalue != null && !cellvalue.equals("")
					&& cellvalue.equals("是")) {
				value = "1";
			}
		}
		// The remaining keywords map two or three labels to "1", "2" or "3" and give "" for
		// anything else. They call cellvalue.equals without a null check, which relies on genvalue
		// passing only non-empty values.
		if (wheres.equalsIgnoreCase("keyword='GL_CASHBANK'")) {
			if (cellvalue.equals("现金")) {
				value = "1";
			} else if (cellvalue.equals("银行")) {
				value = "2";
			} else if (cellvalue.equals("现金等价物")) {
				value = "3";
			} else {
				value = "";
			}
		}
		if (wheres.equalsIgnoreCase("keyword='GL_DIRECTION'")) {
			if (cellvalue.equals("借")) {
				value = "1";
			} else if (cellvalue.equals("贷")) {
				value = "2";
			} else {
				value = "";
			}
		}
		if (wheres.equalsIgnoreCase("keyword='SYS_SEX'")) {
			if (cellvalue.equals("男")) {
				value = "1";
			} else if (cellvalue.equals("女")) {
				value = "2";
			} else {
				value = "";
			}
		}
		return value;
	}

	/**
	 * Reads the Excel title between the first "[" and "]" of wheres and returns the "col:val"
	 * stored for it. For example, with wheres "x=[Dept]" and Dept mapped to "deptid:12", it
	 * returns "deptid:12". Returns "" when wheres has no brackets or the row has no value for the
	 * title.
	 */
	protected String getparam(String wheres, HashMap<String, String> tvmap) {
		if (wheres.indexOf("[") < 0 || wheres.indexOf("]") < 0) {
			return "";
		}
		int spos = wheres.indexOf("[");
		int epos = wheres.indexOf("]");
		String paramtitle = wheres.substring(spos + 1, epos);
		// The title is in tvmap only when its column comes earlier in the row and holds a value.
		String parmstr = tvmap.get(paramtitle);
		if (parmstr == null) {
			appendTranscationmsg("读取信息列的关联取值的wheres条件的参数出错");
			return "";
		}
		// The entry is split at its first colon, so a colon inside the value is kept: "deptid:a:b"
		// gives column "deptid" and value "a:b".
		int dex = parmstr.indexOf(":");
		String parmcol = parmstr.substring(0, dex);
		String parmval = parmstr.substring(dex + 1);
		if (parmval == null || parmval.equals("") || parmcol == null
				|| parmcol.equals("")) {
			appendTranscationmsg("读取信息列的关联取值的wheres条件的参数出错");
			return "";
		}
		return parmcol + ":" + parmval;
	}

	/**
	 * Stays -1 until setTransactionid is called. Until then messages go only to standard output.
	 */
	int transactionid = -1;

	public int getTransactionid() {
		return transactionid;
	}

	public void setTransactionid(int transactionid) {
		this.transactionid = transactionid;
	}

	/**
	 * Every message is printed. It reaches TransactionManager only when a non-negative transaction
	 * id has been set.
	 */
	void appendTranscationmsg(String msg) {
		System.out.println(msg);
		if (transactionid < 0)
			return;
		TransactionManager tm = TransactionManager.getInstance();
		tm.appendMessage(transactionid, msg);
	}

}
