/*
 * Keeps an Oracle schema in line with metadata rows held in the sys_column_cn, sys_pk, sys_index
 * and sys_foreignkey tables, by building DDL strings and running them on a JDBC Connection
 * supplied by the caller. synctable is the column entry point: it reads the column rows for one
 * table and then branches on whether user_tables already has the table. If not, it creates the
 * table and then adds its primary key, indexes and foreign keys. If it does, it compares the live
 * user_tab_cols and an earlier snapshot model to drop, add, modify and rename columns. Either way
 * it then writes column comments and creates any missing sequences. synptable, synitable and
 * synftable separately rebuild the primary key, indexes and foreign keys from their metadata
 * tables against that snapshot. Many statements go through DBUtils.executestmt, while some paths
 * open their own Statement and call commit or rollback on the shared connection.
 */
package com.callebex.dbmanager.server;

import com.callebex.np.gui.control.DBTableModel;
import com.callebex.npserver.server.RequestProcessorAdapter;
import com.callebex.sqlserver.sqlapi.SqlSelect;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Category;

/**
 * Its only field is the logger; methods that reach the database receive the Connection as an
 * argument rather than holding it.
 */
public class OracleTableCreater extends RequestProcessorAdapter {

	/**
	 * log4j Category; in this class it is written to only by addpk, which logs the primary-key
	 * statement it built.
	 */
	Category logger = Category.getInstance(OracleTableCreater.class);

	/**
	 * 当表不存在则系统表维护表结构，存在则用对应中间表对比。
	 * @param tablename 表名
	 * @param con 连接
	 * @param columnmodel 列维护
	 * @param oldmodel 列对对比
	 * @throws Exception 异常
	 */
	public void synctable(String tablename, Connection con, DBTableModel columnmodel, DBTableModel oldmodel)
			throws Exception {
		// Column metadata is read from sys_column_cn, matched on the table name exactly as passed
		// in.
		SqlSelect select = new SqlSelect("sys_column_cn");
		select.column("*");
		select.where("tablename", tablename);
		DBTableModel dbcolumn = execSelect(con, select);
		// Sorting on the column_id key sets the column order used by CREATE TABLE and by the
		// comment and sequence passes below.
		dbcolumn.sort("column_id:asc");
		// Existence is checked against user_tables with the name upper-cased, since Oracle stores
		// unquoted identifiers in upper case. A new table takes the create path, and an existing
		// one is altered in place.
		if (!isTableExist(con, tablename)) {
			createTable(tablename, con, dbcolumn);
		} else {
			updateTable(con, tablename, dbcolumn, columnmodel, oldmodel);
		}
		// 添加列注释---------
		for (int row = 0; row < dbcolumn.getRowCount(); row++) {
			String colname = dbcolumn.getItemValue(row, "colname");
			String memo = dbcolumn.getItemValue(row, "memo");
			// An empty memo skips the COMMENT statement. Single quotes are doubled so the literal
			// stays closed, so a memo of it's is written as 'it''s'.
			if (memo.length() != 0) {
				String sql = "comment on column " + tablename + "." + colname + " is '" + memo.replace("'", "''") + "'";
				// 执行语句
				executestmt(con, sql);
			}
		}

		/**
		 * oracle创建序列-------------判断该字段有没有序列没有就添加
		 */
		SqlSelect sel = new SqlSelect("user_sequences");
		sel.column("*");
		// All sequences of the schema are loaded once. Each column's sequence name is then looked
		// up upper-cased, because user_sequences stores unquoted names in upper case.
		DBTableModel seqdm = execSelect(con, sel);
		for (int row = 0; row < dbcolumn.getRowCount(); row++) {
			String sequence = dbcolumn.getItemValue(row, "sequence");// 序列的名字
			int r = seqdm.searchColumnvalue("sequence_name", sequence.toUpperCase());
			// A blank sequence entry means the column has no sequence. A name that is not found
			// (-1) produces a sequence that starts at 1, steps by 1, caches 20 values and stops at
			// 999999999.
			if (r <= -1 && sequence.length() > 0) {
				String sql = "create sequence  " + sequence + " minvalue 1 maxvalue 999999999 start with 1 increment by 1  cache 20";
				// 执行语句
				executestmt(con, sql);
			}
		}
	}

	/**
	 * 更新表
	 * @param con 连接
	 * @param tablename 表名
	 * @param dbcolumn sql执行所得的原数据
	 * @param columnmodel 列维护数据
	 * @param oldmodel 表维护数据
	 * @throws Exception 异常
	 */
	private void updateTable(Connection con, String tablename, DBTableModel dbcolumn, DBTableModel columnmodel,
			DBTableModel oldmodel) throws Exception {
		// Reads the live column list of the table (user_tab_cols holds the upper-cased name) so it
		// can be compared with the snapshot in oldmodel.
		SqlSelect select = new SqlSelect("user_tab_cols");
		select.column("*");
		select.where("table_name", tablename.toUpperCase());
		// 现在的表的列数据
		DBTableModel nowtablecol = execSelect(con, select);
		// 根据主键获取不相同的字段的数据
		DBTableModel insert = columnmodel.copyStruct();
		// 根据名字获取字段
		DBTableModel rename = columnmodel.copyStruct();
		// 修改字段类型和长度的
		DBTableModel alter = columnmodel.copyStruct();
		// 删除字段的
		List<String> delete = new ArrayList<String>();
		// Any live column whose name matches no colname in oldmodel, compared case-insensitively,
		// is collected for dropping. For example, a live column NOTE with no NOTE or note row in
		// oldmodel gives 'alter table T drop column NOTE'.
		for (int row = 0; row < nowtablecol.getRowCount(); row++) {
			String colname = nowtablecol.getItemValue(row, "column_name");
			int r = -1; // 标志为0表示相同
			for (int ro = 0; ro < oldmodel.getRowCount(); ro++) {
				// Snapshot rows with a null colname are passed over, so toUpperCase is never
				// called on null.
				if (oldmodel.getItemValue(ro, "colname") != null
						&& oldmodel.getItemValue(ro, "colname").toUpperCase().equals(colname.toUpperCase())) {
					r = 0;
				}
			}
			if (r == -1) { // 删除
				delete.add(colname);
			}
		}
		// Drops run before any add, modify or rename from updateColumn, so a new column can reuse
		// the name of a column removed here. Each drop runs as its own statement.
		for (String colname : delete) {
			String sql = "alter table " + tablename + " drop column " + colname;
			// 执行语句
			DBUtils.executestmt(con, sql);
		}
		// 修改及新增
		updateColumn(con, tablename, dbcolumn, columnmodel, oldmodel, nowtablecol, insert, rename, alter);
		// 修改字段的类型或长度
		updateTypeAndLength(con, tablename, nowtablecol, alter);
	}

	// 修改及新增列名
	private void updateColumn(Connection con, String tablename, DBTableModel dbcolumn, DBTableModel columnmodel,
			DBTableModel oldmodel, DBTableModel nowtablecol, DBTableModel insert, DBTableModel rename, DBTableModel alter)
			throws Exception, SQLException {
		// Finds the primary-key constraint (type 'P') of the table by joining user_cons_columns to
		// user_constraints. The bind value is the table name as passed in.
		String sql = " select a.table_name,a.constraint_name,  a.column_name from user_cons_columns a, user_constraints b where a.constraint_name = b.constraint_name and a.table_name=? and b.constraint_type='P'";
		PreparedStatement stmt = null;
		ResultSet res = null;
		String pkname = "";
		String cols = "";
		try {
			stmt = con.prepareStatement(sql);
			stmt.setString(1, tablename);
			res = stmt.executeQuery();
			// Only the first row is read, so pkname and cols hold one constraint name and one
			// column. With no key, both stay empty strings.
			if (res.next()) {//只有单例主键
				pkname = res.getString("constraint_name");//主键名字
				cols = res.getString("column_name");//主键列
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (stmt != null) {
				stmt.close();
			}
			if (res != null) {
				res.close();
			}
		}
		// Each described column is paired with its snapshot row by seqid, not by name. A changed
		// colname under the same seqid is therefore handled as a rename, not as a drop plus an
		// add.
		for (int row = 0; row < dbcolumn.getRowCount(); row++) {
			String seqid = dbcolumn.getItemValue(row, "seqid");
			// s is the snapshot row index, or -1 when the seqid is new to the snapshot.
			int s = oldmodel.searchColumnvalue("seqid", seqid);
			// 当前数据的字段名
			String colname = dbcolumn.getItemValue(row, "colname");
			// 中间表对比数据
			columnmodel.searchColumnvalue("seqid", seqid);// 查找序列
			// 旧数据的字段名
			String oldtype = "";
			String oldlength = "";
			String oldscale = "";
			String oldcolumnname = "";

			// 根据序列改字段,更改字段类型长度------------
			// 查找新数据类型，长度，小数精度和空值以及名字
			String newtype = dbcolumn.getItemValue(row, "data_type").toUpperCase();
			String newlength = dbcolumn.getItemValue(row, "data_length");
			String newscale = dbcolumn.getItemValue(row, "data_scale");
			// 查找旧数据类型，长度，小数精度和空值以及名字
			String oldnullable = "";
			// 新数据类型，长度，小数精度和空值以及名字
			String newnullable = dbcolumn.getItemValue(row, "nullable");
			// For a known seqid, the snapshot's type, length, scale, name and nullable flag are
			// passed to updateNaTyNull, which picks a rename, a modify or a nullability-only
			// change.
			if (s > -1) {
				oldtype = oldmodel.getItemValue(s, "data_type").toUpperCase();
				oldlength = oldmodel.getItemValue(s, "data_length");
				oldscale = oldmodel.getItemValue(s, "data_scale");
				oldcolumnname = oldmodel.getItemValue(s, "colname");
				oldnullable = oldmodel.getItemValue(s, "nullable");
				updateNaTyNull(con, tablename, dbcolumn, oldmodel, row, s, colname, oldtype, oldlength, oldscale,
						oldcolumnname, newtype, newlength, newscale, oldnullable, newnullable, pkname, cols);
			} else {// 新添字段
				// For a seqid not in the snapshot, the column is appended with ALTER TABLE ADD
				// using the new definition.
				addColumn(dbcolumn, tablename, con, row, newscale, newlength, newtype, newnullable);
			}
		}
	}

	/**
	 * 添加字段
	 * @param dbcolumn 列维护数据
	 * @param tablename 表名
	 * @param con 连接
	 * @param row 当前行
	 * @param newscale 精度
	 * @param newlength 长度
	 * @param newtype 类型
	 * @param newnullable 空值
	 */
	private void addColumn(DBTableModel dbcolumn, String tablename, Connection con, int row, String newscale,
			String newlength, String newtype, String newnullable) {
		// For any type other than date, a length of '' or '0' becomes 1, so a varchar2 with no
		// length is written as varchar2(1) and not as a bare type that Oracle rejects.
		String colname = dbcolumn.getItemValue(row, "colname");// 当前数据的字段名
		if (!"date".equalsIgnoreCase(newtype)) {// newtype不是date时赋初始默认值1
			if (newlength.equals("") || "0".equals(newlength)) {
				newlength = "1";
			}
		}
		// Worked example: NUMBER with length 10 and scale 2 gives 'alter table T add  C
		// NUMBER(10,2)'. A scale of '' or '0' drops the ',scale' part, and a date with an empty
		// length gets no parentheses.
		String sql = "alter table " + tablename + " add  " + colname + "  " + newtype
				+ ("".equals(newlength) || "0".equals(newlength) ? "" : "(" + newlength
						+ ("".equals(newscale) || "0".equals(newscale) ? "" : "," + newscale) + ")");
		// nullable '1' lets the column hold NULL. Any other value, including an empty one, appends
		// not null.
		if ("1".equals(newnullable)) {
			sql = sql + "  null";
			executestmt(con, sql);
		} else {
			executestmt(con, sql + " not null");
		}
	}

	/**
	 * 修改字段类型和是否为空
	 * @param con 连接
	 * @param tablename 表名
	 * @param dbcolumn 列维护数据
	 * @param oldmodel 表数据对比
	 * @param row 当前行
	 * @param s 原数据表的当前记录行
	 * @param colname 当前数据字段名
	 * @param oldtype 原数据类型
	 * @param oldlength 原数据长度
	 * @param oldscale 原数据精度
	 * @param oldcolumnname 原数据字段名
	 * @param newtype 新数据类型
	 * @param newlength 新数据长度
	 * @param newscale 新数据精度
	 * @param oldnullable 原数据是否为空
	 * @param newnullable 新数据是否为空
	 * @param pkname 主键名字
	 * @param cols 列名
	 * @throws Exception 异常
	 */
	private void updateNaTyNull(Connection con, String tablename, DBTableModel dbcolumn, DBTableModel oldmodel,
			int row, int s, String colname, String oldtype, String oldlength, String oldscale, String oldcolumnname,
			String newtype, String newlength, String newscale, String oldnullable, String newnullable, String pkname, String cols)
			throws Exception {
		// ---------1------------修改字段名
		if (oldcolumnname.length() > 0 && !oldcolumnname.equals(colname)) {
			// A snapshot name that differs from the current one (case-sensitive) goes to
			// renameColumnName, which applies any type or nullability change under the old name
			// before renaming.
			renameColumnName(oldtype, oldlength, oldscale, oldnullable, newnullable, s, oldmodel, oldcolumnname, con,
					dbcolumn, row, colname, tablename, newtype, newlength, newscale, pkname, cols);
		} else if (oldcolumnname.length() > 0 && oldcolumnname.equals(colname) && !oldtype.equals(newtype)
				|| !oldlength.equals(newlength) || !oldscale.equals(newscale)) {// 改字段属性
			// Otherwise, a length or scale difference, or a type difference on an unchanged name,
			// goes to chanageType.
			chanageType(oldtype, oldlength, oldscale, newtype, newlength, newscale, oldnullable,newnullable, s, oldmodel,
					oldcolumnname, con, dbcolumn, row, colname, tablename);
		} else {
			// Same name, type, length and scale: only a change of nullability is applied, as a
			// MODIFY that restates the type and ends in null or not null.
			if (oldcolumnname.length() > 0 && oldcolumnname.equals(colname) && oldtype.equals(newtype)
					&& oldlength.equals(newlength) && oldscale.equals(newscale)) {// 原数据和字段类型相同
				String sql = "";
				// Example: old '1' and new '0' give 'alter table T modify C  VARCHAR2(20) not
				// null'. Equal flags leave sql empty, and nothing runs.
				if("1".equals(oldnullable) && !oldnullable.equals(newnullable)){//改为不可null
					sql = alteNameAndType(tablename,oldcolumnname,oldtype,oldlength,oldscale,newtype,newlength,newscale) + " not null";
				}
				if("1".equals(newnullable) && !newnullable.equals(oldnullable)){ // 改为可null
					sql = alteNameAndType(tablename,oldcolumnname,oldtype,oldlength,oldscale,newtype,newlength,newscale) + " null";
				}
				if(sql.length()>0){
					DBUtils.executestmt(con, sql);
				}
			}
		}
	}

	// 修改字段属性，目标表中没有该字段时新增该字段
	private void chanageType(String oldtype, String oldlength, String oldscale, String newtype, String newlength,
			String newscale, String oldnullable, String newnullable , int s, DBTableModel oldmodel, String oldcolumnname,
			Connection con, DBTableModel dbcolumn, int row, String colname, String tablename) {
		//检测目标表中有没有这个字段
		SqlSelect select = new SqlSelect("user_tab_cols");
		// user_tab_cols is read again here, so the check reflects the drops that updateTable has
		// already run.
		select.column("*");
		select.where("table_name", tablename.toUpperCase());
		try {
			DBTableModel dbmodel = execSelect(con, select);
			// The snapshot name is looked up upper-cased. If the live table lacks it, the column
			// is added with the new definition instead of being modified.
			if(dbmodel.searchColumnvalue("column_name", oldcolumnname.toUpperCase()) == -1){
				syncAddColumn( oldtype,  oldlength,  oldscale,   s,  oldmodel,
						 oldcolumnname,  con , dbcolumn,  row,  tablename,  newtype,  newlength,  newscale,  newnullable);
			}else{
				String sql = "";
				// A flag going from '1' to anything else sets not null, and a flag going to '1'
				// sets null. Both restate the new type, length and scale.
				if("1".equals(oldnullable) && !oldnullable.equals(newnullable)){//改为不可null
					sql = alteNameAndType(tablename,oldcolumnname,oldtype,oldlength,oldscale,newtype,newlength,newscale) + " not null";
					executestmt(con, sql);
				}
				if("1".equals(newnullable) && !oldnullable.equals(newnullable)){ // 改为可null
					sql = alteNameAndType(tablename,oldcolumnname,oldtype,oldlength,oldscale,newtype,newlength,newscale) + " null";
					executestmt(con, sql);
				}
				// Flags that are equal, or '0' on one side and empty on the other, count as
				// unchanged, and only the type, length and scale MODIFY runs.
				if(newnullable.equals(oldnullable) || newnullable.equals("0") && "".equals(oldnullable) || oldnullable.equals("0") && "".equals(newnullable)){
					sql = alteNameAndType(tablename,oldcolumnname,oldtype,oldlength,oldscale,newtype,newlength,newscale);
					executestmt(con, sql);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 增加列
	 */
	private void syncAddColumn(String oldtype, String oldlength, String oldscale, int s, DBTableModel oldmodel,
			String oldcolumnname, Connection con, DBTableModel dbcolumn, int row, String tablename, String newtype,
			String newlength, String newscale, String newnullable) {
		// Adds the column under the snapshot name with the new type. Unlike addColumn, a blank
		// length is not raised to 1: length and scale are written only when they are neither ''
		// nor '0'. For example, VARCHAR2 with length 50 and newnullable '1' gives 'VARCHAR2(50)
		// null'.
		String sql = "alter table " + tablename + " add " + oldcolumnname + " ";
		if ("1".equals(newnullable)) {
			sql = sql
					+ (newtype
							+ (!"".equals(newlength) && !"0".equals(newlength) ? "(" + newlength
									+ (!"".equals(newscale) && !"0".equals(newscale) ? "," + newscale : "") + ")" : "") + " null");
		} else {

			sql = sql
					+ (newtype
							+ (!"".equals(newlength) && !"0".equals(newlength) ? "(" + newlength
									+ (!"".equals(newscale) && !"0".equals(newscale) ? "," + newscale : "") + ")" : "") + " not null");
		}
		DBUtils.executestmt(con, sql);
	}

	/**
	 * Runs any MODIFY under the old name first and then RENAME COLUMN old to new. The blocks below
	 * are chosen by whether nullability changed and whether type, length or scale changed.
	 */
	private void renameColumnName(String oldtype, String oldlength, String oldscale, String oldnullable,
			String newnullable, int s, DBTableModel oldmodel, String oldcolumnname, Connection con,
			DBTableModel dbcolumn, int row, String colname, String tablename, String newtype, String newlength,
			String newscale, String pkname, String cols) throws Exception {
		String sql = "";
		// 需要改为不可null
		if ("1".equals(oldnullable) && !oldnullable.equals(newnullable) && oldtype.equals(newtype)
				&& oldlength.equals(newlength) && oldscale.equals(newscale)) {
			// Only nullability changes, from '1' to something else. The MODIFY restates the
			// unchanged type and adds not null before the rename.
			sql = alteNameAndType(tablename, oldcolumnname, oldtype, oldlength, oldscale, newtype, newlength, newscale)
					+ "  not null";
			executestmt(con, sql);
			sql = "alter table " + tablename + " rename column " + oldcolumnname + " to " + colname;
			executestmt(con, sql);
		}
		// 需要改为可null
		if ("1".equals(newnullable) && !oldnullable.equals(newnullable) && oldtype.equals(newtype)
				&& oldlength.equals(newlength) && oldscale.equals(newscale)) {
			// Only nullability changes, to '1'. The MODIFY adds null, then the column is renamed.
			sql = alteNameAndType(tablename, oldcolumnname, oldtype, oldlength, oldscale, newtype, newlength, newscale)
					+ "  null";
			executestmt(con, sql);
			sql = "alter table " + tablename + " rename column " + oldcolumnname + " to " + colname;
			executestmt(con, sql);
		}
		// 除了名字不相同，其余都相同
		if (newnullable.equals(oldnullable) && oldtype.equals(newtype) && oldlength.equals(newlength)
				&& oldscale.equals(newscale)) {
			// Nothing but the name differs, so a plain rename is enough.
			sql = "alter table " + tablename + " rename column " + oldcolumnname + " to " + colname;
			executestmt(con, sql);
		}
		// 是否null相同，类型、长度或精度不同
		if (newnullable.equals(oldnullable) && (!oldtype.equals(newtype) || !oldlength.equals(newlength)
				|| !oldscale.equals(newscale))) {
			// This path and the ones below open their own Statement and issue commit in finally
			// whenever the Statement was created, even after an error. An error is printed and
			// rollback is called on the shared connection.
			Statement stmt = null;
			try {
				sql = alteNameAndType(tablename, oldcolumnname, oldtype, oldlength, oldscale, newtype, newlength,
						newscale);
				stmt = con.createStatement();
				stmt.execute(sql);

				sql = "alter table " + tablename + " rename column " + oldcolumnname + " to " + colname;
				stmt.execute(sql);
			} catch (Exception e) {
				e.printStackTrace();
				con.rollback();
			} finally {
				if (stmt != null) {
					stmt.close();
					con.commit();
				}
			}
		}
		// 是否null不同，且类型、长度或精度也不同
		if (!newnullable.equals(oldnullable)
				&& (!oldtype.equals(newtype) || !oldlength.equals(newlength) || !oldscale.equals(newscale))) {
			// 需要改为不可null
			if ("1".equals(oldnullable) && !oldnullable.equals(newnullable)) {
				// Both nullability and type differ, so one MODIFY carries the new type together
				// with not null, and the rename follows.
				Statement stmt = null;
				try {
					stmt = con.createStatement();
					sql = alteNameAndType(tablename, oldcolumnname, oldtype, oldlength, oldscale, newtype, newlength,
							newscale) + " not null";
					stmt.execute(sql);
					sql = "alter table " + tablename + " rename column " + oldcolumnname + " to " + colname;
					stmt.execute(sql);
				} catch (Exception e) {
					e.printStackTrace();
					con.rollback();
				} finally {
					if (stmt != null) {
						stmt.close();
						con.commit();
					}
				}
			}
			// 需要改为可null
			if ("1".equals(newnullable) && !oldnullable.equals(newnullable)) {
				// Same as above, but the flag becomes '1', so the MODIFY ends in null.
				Statement stmt = null;
				try {
					stmt = con.createStatement();
					sql = alteNameAndType(tablename, oldcolumnname, oldtype, oldlength, oldscale, newtype, newlength,
							newscale) + "  null";
					stmt.execute(sql);
					sql = "alter table " + tablename + " rename column " + oldcolumnname + " to " + colname;
					stmt.execute(sql);
				} catch (Exception e) {
					e.printStackTrace();
					con.rollback();
				} finally {
					if (stmt != null) {
						stmt.close();
						con.commit();
					}
				}
			}
		}
		// Runs after every rename path, receiving the primary-key name and column found in
		// updateColumn.
		synPkOrIndex(con, colname, tablename, oldcolumnname, pkname, cols);
	}

	private void synPkOrIndex(Connection con, String colname, String tablename, String oldcolumnname, String pkname, String cols) {
	}

	// 生成修改字段类型的语句
	private String alteNameAndType(String tablename, String oldcolumnname, String oldtype, String oldlength,
			String oldscale, String newtype, String newlength, String newscale) {
		// The old length and scale are replaced by the new ones when they differ, so the statement
		// is built from new values only. Example: NUMBER, length 12 and scale 0 give 'alter table
		// T modify C  NUMBER(12)', because a scale of '0' is dropped.
		if (!oldlength.equals(newlength)) {
			oldlength = newlength;
		}
		if (!oldscale.equals(newscale)) {
			oldscale = newscale;
		}
		return "alter table " + tablename + " modify " + oldcolumnname + "  "
				+ newtype
				+ ("".equals(oldlength) || "0".equals(oldlength) ? "" : "(" + oldlength
						+ ("".equals(oldscale) || "0".equals(oldscale) ? "" : "," + oldscale) + ")");
	}

	/**
	 * 管理执行sql语句的方法，集成到一个方法
	 * 
	 * @param con
	 *            连接
	 * @param sql
	 *            语句
	 * @return DBUtils.executestmt的执行结果
	 */
	private boolean executestmt(Connection con, String sql) {
		// Single delegate to DBUtils.executestmt. The callers in this class ignore its boolean
		// result.
		return DBUtils.executestmt(con, sql);
	}

	/**
	 * 源数据更改字段的值，改成字段名--外建的对比
	 * 
	 * @param con
	 *            连接
	 * @param tablename
	 *            表的名字
	 * @param colname
	 *            字段名
	 * @throws Exception 
	 */
	private void foreignkeyAlterColumn(Connection con, String tablename, String colname, Vector<String> indexold)
			throws Exception {
		// With a non-null list, sets col to the given name on every sys_foreignkey row of the
		// table. The list contents are not read, and errors are swallowed.
		if (indexold != null) {
			String sql = "update sys_foreignkey set col = ? where tablename = ?";
			PreparedStatement stmt = null;
			try {
				stmt = con.prepareStatement(sql);
				stmt.setString(1, colname);
				stmt.setString(2, tablename);
				stmt.execute();
			} catch (Exception e) {
			} finally {
				if (stmt != null) {
					stmt.close();
				}
			}

		}

	}

	/**
	 * 源数据更改字段的值，改成字段名--索引的对比
	 * 
	 * @param con
	 *            连接
	 * @param tablename
	 *            表的名字
	 * @param colname
	 *            字段名
	 * @throws SQLException
	 */
	private void indexAlterColumn(Connection con, String tablename, String colname, Vector<String> indexold)
			throws SQLException {
		if (indexold != null) {
			if (indexold.size() > 0) {
				String c = ",";
				for (String col : indexold) {
					c = col + c;
				}
				// Every sys_index row of the table receives the same cols value, built from the
				// old columns and the new name.
				String sql = "update sys_index set cols = ? where tablename = ?";
				PreparedStatement stmt = null;
				try {
					stmt = con.prepareStatement(sql);
					stmt.setString(1, c + colname);
					stmt.setString(2, tablename);
					stmt.execute();
				} catch (Exception e) {
				} finally {
					if (stmt != null) {
						stmt.close();
					}
				}
			} else {
				// An empty list stores only the new column name in cols.
				String sql = "update sys_index set cols = ? where tablename = ?";
				PreparedStatement stmt = null;
				try {
					stmt = con.prepareStatement(sql);
					stmt.setString(1, colname);
					stmt.setString(2, tablename);
					stmt.execute();
				} catch (Exception e) {
				} finally {
					if (stmt != null) {
						stmt.close();
					}
				}
			}
		}

	}

	// 根据表的名字及主键的字段查找中间表数据
	@SuppressWarnings("unused")
	private Vector<String> selectforeignkeyAlter(Connection con, String tablename, String dbname) throws Exception {
		PreparedStatement stmt = null;
		try {
			// Lists the columns of foreign-key constraints (type 'R') on the table, with the name
			// bound as passed in. Returns null rather than an empty Vector when none are found or
			// the query fails.
			stmt = con.prepareStatement("select column_name from user_cons_columns where constraint_name in (select c.constraint_name from user_constraints c where c.constraint_type = 'R' and c.table_name=?)");
			stmt.setString(1, tablename);
			ResultSet rs = stmt.executeQuery();
			Vector<String> vec = new Vector<String>();
			while (rs.next()) {
				vec.add(rs.getString("column_name"));
			}
			if (vec.size() > 0) {
				return vec;
			} else {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (stmt != null) {
				stmt.close();
			}
		}
		return null;
	}

	// 根据对应的表查找索引的对比
	private Vector<String> selectIndexAlter(Connection con, String tablename, String dbname) throws Exception {
		// Scans the user_ind_columns rows of the table and splits each column_name on commas. It
		// returns a Vector on the first entry equal to dbname, or null when no entry matches.
		SqlSelect select = new SqlSelect("user_ind_columns");
		select.column("*");
		select.where("table_name", tablename);
		DBTableModel dbmodel = execSelect(con, select);
		for (int row = 0; row < dbmodel.getRowCount(); row++) {
			String[] str = dbmodel.getItemValue(row, "column_name").split(",");
			for (int i = 0; i < str.length; i++) {
				if (str[i] == null || str[i].length() == 0) {
					continue;
				} else {
					if (str[i].equals(dbname)) {// 查询到旧名称为原来没有其他具体判断
						Vector<String> vec = new Vector<String>();
						for (int j = 0; j < str.length; j++) {
							if (str[i] == null || str[i].length() == 0) {
								continue;
							} else {
								if (!str[i].equals(dbname)) {
									vec.add(str[i]);
								}
							}
						}
						return vec;
					}
				}
			}
		}
		return null;
	}

	/**
	 * 修改不能为空
	 * 
	 * @param con
	 *            连接
	 * @param tablename
	 *            表的名字
	 * @param columnmodel
	 *            中间表
	 * @param rename
	 *            添加Rename字段
	 * @param r
	 *            列维护的序列
	 * @param dbname
	 *            原来的字段名
	 * @param newnullable
	 *            字段的默认值
	 * @param oldnullable
	 *            原来的默认值
	 * @throws SQLException
	 */
	private void alterColumNull(Connection con, String tablename, DBTableModel columnmodel, DBTableModel rename, int r,
			String dbname, String newnullable, String oldnullable) throws SQLException {
		// Row r of columnmodel is appended to rename before any DDL runs.
		rename.appendRecord(columnmodel.getRecordThunk(r));
		Statement stmt = null;
		stmt = con.createStatement();
		// A flag going from '1' to anything else gives a not null MODIFY without restating the
		// type, and a flag going to '1' gives null. Equal flags run nothing.
		if (!oldnullable.equals(newnullable) && oldnullable.equals("1")) {
			String sql = "alter table " + tablename + " modify  " + dbname + " not null";
			stmt.execute(sql);
		} else {
			if (!oldnullable.equals(newnullable) && newnullable.equals("1")) {
				String sql = "alter table " + tablename + " modify  " + dbname + " null";
				stmt.execute(sql);
			}
		}
		if (stmt != null) {
			stmt.close();
		}
	}

	/**
	 * 源数据更改字段的值，改成字段名--主键的对比
	 * 
	 * @param con
	 *            连接
	 * @param tablename
	 *            表的名字
	 * @param colname
	 *            字段名
	 * @param dbconstraint
	 *            原来的
	 * @param dbname
	 *            旧的名称
	 * @param r1
	 *            位置
	 * @param sfr
	 *            数据库查询的记录
	 * @throws SQLException
	 */
	@SuppressWarnings("unused")
	private void alterPkColumn(Connection con, String tablename, String colname, DBTableModel dbconstraint,
			String dbname, int r1, Vector<String> sfr) throws SQLException {
		// Returns early when no constraint row was found (r1 is -1) or when its name starts with
		// SYS_, the prefix Oracle uses for system-generated constraint names.
		if (r1 != -1) {
			if (dbconstraint.getItemValue(r1, "constraint_name").startsWith("SYS_")) {
				return;
			}
		} else {
			return;
		}
		String colname1 = "";
		for (int s1 = 0; s1 < sfr.size() - 2; s1++) {
			if (!sfr.get(s1).equals(dbname)) {
				colname1 = sfr.get(s1) + "," + colname1;
			}
		}
		PreparedStatement stmt = con.prepareStatement("update sys_pk set cols = ? where tablename = ?");
		// sys_pk is updated only when the last element of sfr is the '10' marker from
		// getDbConstraintIndex, which means the old name was found in a named constraint.
		if (sfr.get(sfr.size() - 1).equals("10")) {
			stmt.setString(1, colname1 + colname);
			stmt.setString(2, tablename);
			stmt.execute();
		}
	}

	/**
	 * 对比源数据的主键,索引,外键名的对比
	 * 
	 * @param dbconstraint
	 *            原来的
	 * @param dbname
	 *            名字
	 * @param tablename
	 *            表名字
	 * @return sfr的返回值： "-1" 表示userconstraint没有索引 "10"表示匹配到了属性，需要格外的处理 "0"表示sys_pk
	 *         没有对应的表和userconstraint一 样匹配到了属性，需要格外的处理
	 */
	@SuppressWarnings("unused")
	private Vector<String> getDbConstraintIndex(DBTableModel dbconstraint, String dbname, String tablename) {
		// Rows are matched on table_name case-insensitively, and each matching row's column_name
		// is split on commas.
		for (int rownum = 0; rownum < dbconstraint.getRowCount(); rownum++) {
			String t = dbconstraint.getItemValue(rownum, "table_name");
			if (t.equalsIgnoreCase(tablename)) {
				String[] str = dbconstraint.getItemValue(rownum, "column_name").split(",");
				for (String sr : str) {
					// An entry equal to dbname (ignoring case) in a constraint not named SYS_
					// returns the other entries followed by the marker '10'. For example,
					// column_name 'A,B' with dbname 'b' gives [A, 10].
					if (sr != null && sr.length() != 0 && sr.toLowerCase().equals(dbname.toLowerCase())
							&& !dbconstraint.getItemValue(rownum, "constraint_name").startsWith("SYS_")) {// 查询到旧名称为原来没有其他具体判断
						Vector<String> vec = new Vector<String>();
						for (int i = 0; i < str.length; i++) {
							if (str[i].equals(sr)) {
								continue;
							} else {
								vec.add(str[i]);
							}
						}
						vec.add("10");// 代表该数据char[]字符数组匹配到
						return vec;
					} else if (!dbconstraint.getItemValue(rownum, "constraint_name").startsWith("SYS_") && (sr == null || sr.length() == 0 && !sr.toLowerCase().equals(dbname.toLowerCase()))) {
						Vector<String> vec = new Vector<String>();
						vec.add("-1");// userconstraint里面的数据没找到的相
						return vec;
					} else if (dbconstraint.getItemValue(rownum, "constraint_name").startsWith("SYS_")) {
						Vector<String> vec = new Vector<String>();
						vec.add("0");// sys_模板表的主键未找到的相对userconstraint字段就错了
						return vec;
					} else if (dbconstraint.getItemValue(rownum, "constraint_name").startsWith("SYS_") && (sr == null || sr.length() == 0 && !sr.toLowerCase().equals(dbname.toLowerCase()))) {
						Vector<String> vec = new Vector<String>();
						vec.add("0");// sys_模板表的主键和userconstraint一样都没匹配到
						return vec;
					}
				}
			}
		}
		// null when no row of the table gives a result.
		return null;
	}

	// 修改字段类型或者长度
	private void updateTypeAndLength(Connection con, String tablename, DBTableModel nowtablecol, DBTableModel alter)
			throws SQLException {
		// For each row of alter, builds a MODIFY from data_type, data_length and data_scale, with
		// type names matched in lower case. Example: number with length 8 and scale 2 gives 'alter
		// table T modify C number(8,2)'.
		for (int row = 0; row < alter.getRowCount(); row++) {
			Statement stmt = null;
			try {
				String colname = alter.getItemValue(row, "colname");
				String sql1 = "alter table " + tablename + " modify " + colname + " " ;
						
				String sql = "";
				stmt = con.createStatement();
				int r = nowtablecol.searchColumnvalue("column_name", colname.toUpperCase());
				if(r > -1){
					if(alter.getItemValue(row, "data_type").equals(nowtablecol.getItemValue(r, "data_type").toLowerCase())){
						if(alter.getItemValue(row, "data_type").equals("date")){
							sql = sql1 + "date";
							continue;
						}
						if(alter.getItemValue(row, "data_type").equals("varchar2")){
							sql = sql1 + "varchar2" + "(" + alter.getItemValue(row, "data_length") + ")";
						}
						if(alter.getItemValue(row, "data_type").equals("number") && alter.getItemValue(row, "data_scale").length() > 0){
							sql = sql1 + "number" + "(" + alter.getItemValue(row, "data_length") + "," + alter.getItemValue(row, "data_scale") +")";
						}if(alter.getItemValue(row, "data_type").equals("number") && alter.getItemValue(row, "data_scale").length() == 0){
							sql = sql1 + "number" + "(" + alter.getItemValue(row, "data_length") +")";
						}
					}else{
						if(alter.getItemValue(row, "data_type").equals("date")){
							sql = sql1 + "date";
						}
						if(alter.getItemValue(row, "data_type").equals("varchar2")){
							sql = sql1 + "varchar2" + "(" + alter.getItemValue(row, "data_length") + ")";
						}
						if(alter.getItemValue(row, "data_type").equals("number")){
							if(alter.getItemValue(row, "data_scale").length() > 0){
								sql = sql1 + "number" + "(" + alter.getItemValue(row, "data_length") + "," + alter.getItemValue(row, "data_scale") +")";
							}
							else if(alter.getItemValue(row, "data_scale").length() == 0){
								sql = sql1 + "number" + "(" + alter.getItemValue(row, "data_length") + ")";
							}
						}
					}
				}
				stmt.execute(sql);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Each row commits on its own in finally, and a failing row is printed without
				// stopping the loop.
				if (stmt != null) {
					stmt.close();
					con.commit();
				}

			}

		}
	}

	private void createTable(String tablename, Connection con, DBTableModel dbcol) throws Exception {
		// Creates the table first, then adds the primary key from sys_pk, the indexes from
		// sys_index and the foreign keys from sys_foreignkey. The constraints refer to the
		// columns, so the CREATE must come first.
		createTableModel(con, tablename, dbcol);
		// 查询主键判断是否存在
		SqlSelect select = new SqlSelect("sys_pk");
		select.column("*");
		select.where("tablename", tablename);
		DBTableModel dbmodel = execSelect(con, select);
		addpk(con, tablename, dbmodel);
		addindex(con, tablename);
		addfk(con, tablename);
	}

	// 更新主键
	private boolean addpk(Connection con, String tablename, DBTableModel db) throws Exception {
		Statement stmt = null;
		String pkname = null;
		String cols = null;
		try {
			// With no sys_pk row, no key is added and true is returned. Only row 0 is read.
			if (db == null || db.getRowCount() < 1) {// 该表没主键
				return true;
			}
			pkname = db.getItemValue(0, "pkname");
			cols = db.getItemValue(0, "cols");
			if (pkname != null && cols != null) {
				stmt = con.createStatement();
				// Example: pkname PK_T and cols 'ID,CODE' give 'alter table T add constraint PK_T
				// primary key(ID,CODE)'.
				stmt.execute("alter table " + tablename + " add constraint " + pkname + " primary key(" + cols + ")");
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (stmt != null) {
				stmt.close();
				con.commit();
			}
			// The debug line sits in finally, so it is also logged, with null parts, when the
			// table has no key, and after a failed statement.
			logger.debug("执行的给表添加主键的语句是：" + ("alter table " + tablename + " add constraint " + pkname + " primary key(" + cols + ")"));
		}
		return true;
	}

	// 添加表
	private void createTableModel(Connection con, String tablename, DBTableModel dbcol) throws Exception {
		// decideDataType adds one 'name type [not null]' item per row, separated by commas. This
		// gives, for example, 'create table T(ID number(10,0) not null,NAME varchar2(1))'.
		String sql = "create table " + tablename + "(";
		String sql2 = "";
		for (int row = 0; row < dbcol.getRowCount(); row++) {
			sql2 = decideDataType(dbcol, sql2, row);
		}
		sql = sql + sql2 + ")";
		executestmt(con, sql);
		con.commit();
	}

	// 更新索引
	private boolean addindex(Connection con, String tablename) throws Exception {
		SqlSelect sqlselect = new SqlSelect("sys_index");
		sqlselect.column("*");
		sqlselect.where("tablename", tablename);
		DBTableModel db = execSelect(con, sqlselect);
		String indexname = null;
		String cols = null;
		try {
			if (db == null || db.getRowCount() == 0) {
				return true;
			}
			// Each sys_index row with a non-null indexname and cols becomes 'create index name on
			// T(cols)' and is committed on its own. isunique is not read here, unlike in
			// synitable.
			for (int row = 0; row < db.getRowCount(); row++) {
				indexname = db.getItemValue(row, "indexname");
				cols = db.getItemValue(row, "cols");
				if (indexname != null && cols != null) {
					String sql = "create index " + indexname + " on " + tablename + "(" + cols + ")";
					executestmt(con, sql);
					con.commit();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	// 更新外健
	// 根据tablename更新外健的表
	public boolean addfk(Connection con, String tablename) throws Exception {
		SqlSelect sqlselect = new SqlSelect("sys_foreignkey");
		sqlselect.column("*");
		sqlselect.where("tablename", tablename);
		try {
			DBTableModel db = execSelect(con, sqlselect);
			if (db == null || db.getRowCount() == 0) {
				return true;
			}
			String foreignkeyname = null;
			String col = null;
			String refcol = null;
			String reftable = null;
			for (int row = 0; row < db.getRowCount(); row++) {
				foreignkeyname = db.getItemValue(row, "foreignkeyname");
				col = db.getItemValue(row, "col");
				refcol = db.getItemValue(row, "refcol");
				reftable = db.getItemValue(row, "reftable");
				// Rows missing the key name, the column, the referenced table or the referenced
				// column are skipped.
				if (reftable == null || foreignkeyname == null || refcol == null || col == null) {
					continue;
				}
				// Example: 'alter table T add constraint FK_T_D foreign key(DEPT_ID) references
				// DEPT(ID)'.
				String sql = "alter table " + tablename + " add constraint " + foreignkeyname + " foreign key(" + col
						+ ") references " + reftable + "(" + refcol + ")";
				executestmt(con, sql);
			}

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	// 判断数据类型
	private String decideDataType(DBTableModel dbcol, String sql2, int row) {
		String length = dbcol.getItemValue(row, "data_length");// 当前数据的字段 查询到数据字段长度
		String dotlength = dbcol.getItemValue(row, "data_scale");// 查询到数据字段小数后长度
		String nullable = dbcol.getItemValue(row, "nullable");// 查询到数据字段为空便是

		// A blank scale becomes 0, and a blank or zero length becomes 1, so number is written with
		// both precision and scale. For example, length '' and scale '' give number(1,0).
		if ("".equals(dotlength)) {
			dotlength = "0";
		}
		if ("".equals(length)||"0".equals(length)) {
			length = "1"; // 数据库列默认为1
		}
		String s = "";
		// Only number, varchar2 and date are mapped. Any other type leaves s empty.
		String data_type = dbcol.getItemValue(row, "data_type").toLowerCase();
		if ("number".equals(data_type)) {
			s = "number(" + length + "," + dotlength + ")";
		}
		if ("varchar2".equals(data_type)) {
			s = "varchar2(" + length + ")";
		}
		if ("date".equals(data_type)) {
			s = "date";
		}
		// A comma goes before every item after row 0, so rows must be passed from 0 in order.
		if (row > 0) {
			sql2 += ",";
		}
		// A nullable value other than '1', including an empty one, adds not null.
		if (!"1".equals(nullable)) {
			sql2 += dbcol.getItemValue(row, "colname") + " " + s + " not null";
		} else {
			sql2 += dbcol.getItemValue(row, "colname") + " " + s;
		}
		return sql2;
	}
	
	@SuppressWarnings("unused")
	//暂时没用到
	private String insertcol(DBTableModel dbcol, int row) {
		// Works like decideDataType, but a scale of '0' or blank drops the scale (number with
		// length 5 gives number(5)), and no nullability clause or separator is added.
		String length = dbcol.getItemValue(row, "data_length");// 当前数据的字段 查询到数据字段长度
		String dotlength = dbcol.getItemValue(row, "data_scale");// 查询到数据字段小数后长度
		if ("".equals(length)||"0".equals(length)) {
			length = "1"; // 数据库列默认为1
		}
		if("0".equals(dotlength)){
			dotlength = "";
		}
		String s = "";
		String data_type = dbcol.getItemValue(row, "data_type").toLowerCase();
		if ("number".equals(data_type)) {
			if(dotlength.length() > 0 ){
				s = "number(" + length + "," + dotlength + ")";
			}else{
				s = "number(" + length + ")";
			}
		}
		if ("varchar2".equals(data_type)) {
			s = "varchar2(" + length + ")";
		}
		if ("date".equals(data_type)) {
			s = "date";
		}
		
		return dbcol.getItemValue(row, "colname") + " " + s ;
	}

	private boolean isTableExist(Connection con, String tablename) throws Exception {
		SqlSelect select = new SqlSelect("user_tables");
		select.column("*");
		// The name is upper-cased to match user_tables. A null or empty result means the table
		// does not exist.
		select.where("table_name", tablename.toUpperCase());
		DBTableModel db = execSelect(con, select);
		if (db == null || db.getRowCount() == 0) {
			return false;
		}
		return true;
	}

	public void synptable(String tablename, Connection con, DBTableModel columnmodel) throws Exception {
		// Rebuilds the primary key. Any existing 'P' constraint in user_constraints is dropped,
		// then row 0 of sys_pk gives the new name and columns. When no key exists yet, addpk adds
		// it.
		SqlSelect select = new SqlSelect("sys_pk");
		select.column("*");
		select.where("tablename", tablename);
		DBTableModel dbmodel = execSelect(con, select);
		select = new SqlSelect("user_constraints");
		select.column("*");
		select.where("table_name", tablename.toUpperCase());
		select.where("constraint_type", "P");
		DBTableModel constraintModel = execSelect(con, select);
		if (constraintModel.getRowCount() != 0) {
			if ("P".equals(constraintModel.getItemValue(0, "constraint_type"))) {
				String sql = "alter table " + tablename + " drop constraint "
						+ constraintModel.getItemValue(0, "constraint_name");
				Statement stmt = null;
				stmt = con.createStatement();
				try {
					// A failed drop is printed, and the add is still attempted.
					stmt.execute(sql);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (stmt != null) {
						stmt.close();
					}
				}

				sql = "alter table " + tablename + " add constraint " + dbmodel.getItemValue(0, "pkname")
						+ " primary key(" + dbmodel.getItemValue(0, "cols") + ")";
				stmt = con.createStatement();
				try {
					stmt.execute(sql);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (stmt != null) {
						stmt.close();
					}
				}
			} else {
				// 添加主键
				addpk(con, tablename, dbmodel);
			}
		} else {
			// 添加主键
			addpk(con, tablename, dbmodel);
		}
	}

	public void synitable(String tablename, Connection con, DBTableModel columnmodel, DBTableModel oldmodel)
			throws Exception {
		SqlSelect select = new SqlSelect("sys_index");
		select.column("*");
		select.where("tablename", tablename);
		DBTableModel dbmodel = execSelect(con, select);
		DBTableModel update = dbmodel.copyStruct();
		DBTableModel insert = dbmodel.copyStruct();
		// Each sys_index row is sorted by seqid: a seqid found in oldmodel marks an existing index
		// to compare, and one not found marks a new index to create. Indexes present only in
		// oldmodel are left alone, because the loops walk sys_index rows.
		for (int row = 0; row < dbmodel.getRowCount(); row++) {
			String seqid = dbmodel.getItemValue(row, "seqid");
			int s = oldmodel.searchColumnvalue("seqid", seqid);
			if (s > -1) {
				update.appendRecord(dbmodel.getRecordThunk(row));
			} else {
				insert.appendRecord(dbmodel.getRecordThunk(row));
			}
		}
		for (int row = 0; row < update.getRowCount(); row++) {
			String seqid = update.getItemValue(row, "seqid");
			int s = oldmodel.searchColumnvalue("seqid", seqid);
			String colsname = oldmodel.getItemValue(s, "cols");
			String indexname = oldmodel.getItemValue(s, "indexname");
			String newcolsname = update.getItemValue(row, "cols");
			String newindexname = update.getItemValue(row, "indexname");
			String unique = update.getItemValue(row, "isunique");
			String oldunique = oldmodel.getItemValue(s, "isunique");
			// A change in columns or uniqueness drops the old index under its old name and
			// recreates it under the new name. A name change alone, with the same columns and
			// uniqueness, becomes ALTER INDEX RENAME.
			if (!colsname.equals(newcolsname) || !unique.equals(oldunique)) {
				Statement stmt = null;
				String sql = "drop index " + indexname;
				stmt = con.createStatement();
				try {
					stmt.execute(sql);
				} catch (Exception e) {
					// Errors are rolled back and printed but do not stop the remaining indexes.
					con.rollback();
					e.printStackTrace();
				} finally {
					if (stmt != null) {
						stmt.close();
					}
				}
				// isunique '' or '0' means a plain index, and any other value makes the index
				// unique.
				if (unique.equals("") || unique.equals("0")) {
					sql = "create index " + newindexname + " on " + tablename + "(" + newcolsname + ")";
				} else {
					sql = "create unique index " + newindexname + " on " + tablename + "(" + newcolsname + ")";
				}
				stmt = con.createStatement();
				try {
					stmt.execute(sql);

				} catch (Exception e) {
					con.rollback();
					e.printStackTrace();
				} finally {
					if (stmt != null) {
						stmt.close();
					}
				}
			} else {
				if (colsname.equals(newcolsname) && !indexname.equals(newindexname)) {
					Statement stmt = null;
					String sql = "alter index " + indexname + " rename to " + newindexname;
					stmt = con.createStatement();
					try {
						stmt.execute(sql);

					} catch (Exception e) {
						con.rollback();
						e.printStackTrace();
					} finally {
						if (stmt != null) {
							stmt.close();
						}
					}
				}
			}
		}
		for (int row = 0; row < insert.getRowCount(); row++) {
			String unique = insert.getItemValue(row, "isunique");
			Statement stmt = null;
			String sql = "";
			if (unique.equals("") || unique.equals("0")) {
				sql = "create index " + insert.getItemValue(row, "indexname") + " on " + tablename + "("
						+ insert.getItemValue(row, "cols") + ")";
			} else {
				sql = "create unique index " + insert.getItemValue(row, "indexname") + " on " + tablename + "("
						+ insert.getItemValue(row, "cols") + ")";
			}
			stmt = con.createStatement();
			try {
				stmt.execute(sql);
			} catch (Exception e) {
				con.rollback();
				e.printStackTrace();
			} finally {
				if (stmt != null) {
					stmt.close();
				}
			}

		}

	}

	public void synftable(String tablename, Connection con, DBTableModel fkmodel, DBTableModel oldmodel)
			throws Exception {
		SqlSelect select = new SqlSelect("sys_foreignkey");
		select.column("*");
		select.where("tablename", tablename);
		DBTableModel dbmodel = execSelect(con, select);
		DBTableModel update = dbmodel.copyStruct();
		DBTableModel insert = dbmodel.copyStruct();
		// Splits sys_foreignkey rows by seqid into those also in oldmodel, which are replaced, and
		// new ones, which are added. Rows found only in oldmodel are not touched.
		for (int row = 0; row < dbmodel.getRowCount(); row++) {
			String seqid = dbmodel.getItemValue(row, "seqid");
			int r = oldmodel.searchColumnvalue("seqid", seqid);
			if (r > -1) {
				update.addRecord(dbmodel.getRecordThunk(row));
			} else {
				insert.addRecord(dbmodel.getRecordThunk(row));
			}
		}
		for (int row = 0; row < update.getRowCount(); row++) {
			String seqid = update.getItemValue(row, "seqid");
			String oldfkname = oldmodel.getItemValue(oldmodel.searchColumnvalue("seqid", seqid), "foreignkeyname");
			// Each existing key is dropped under its old name and added again from the current
			// row, whether or not anything changed.
			String sql = "alter table " + tablename + " drop constraint " + oldfkname;
			Statement stmt = null;
			try {
				stmt = con.createStatement();
				stmt.execute(sql);
			} catch (Exception e) {
				// A failed drop aborts the whole method with an Exception naming the key, so later
				// rows are not processed. The finally block still closes the statement.
				throw new Exception("没有外建名为：" + oldfkname + "外键，删除未成功！！！");
			} finally {
				if (stmt != null) {
					stmt.close();
				}
			}

			sql = "alter table " + tablename + " add constraint " + update.getItemValue(row, "foreignkeyname")
					+ " foreign key(" + update.getItemValue(row, "col") + ") references "
					+ update.getItemValue(row, "reftable") + "(" + update.getItemValue(row, "refcol") + ")";

			try {
				stmt = con.createStatement();
				stmt.execute(sql);

			} catch (Exception e) {
				// A failed add is rolled back and printed, and the loop goes on.
				con.rollback();
				e.printStackTrace();
			} finally {
				if (stmt != null) {
					stmt.close();
				}
			}
		}
		// New keys are added after all the replacements are done.
		for (int row = 0; row < insert.getRowCount(); row++) {
			String sql = "alter table " + tablename + " add constraint " + insert.getItemValue(row, "foreignkeyname")
					+ " foreign key(" + insert.getItemValue(row, "col") + ") references "
					+ insert.getItemValue(row, "reftable") + "(" + insert.getItemValue(row, "refcol") + ")";
			Statement stmt = null;
			try {
				stmt = con.createStatement();
				stmt.execute(sql);
			} catch (Exception e) {
				con.rollback();
				e.printStackTrace();
			} finally {
				if (stmt != null) {
					stmt.close();
				}
			}
		}
	}
}
