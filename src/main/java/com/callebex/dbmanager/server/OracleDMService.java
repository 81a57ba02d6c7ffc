/*
 * Handles database-manager requests on an Oracle connection. Each handler reads its inputs from
 * numbered commands in the ClientRequest and reads or writes the metadata tables sys_table_cn,
 * sys_column_cn, sys_pk, sys_index and sys_foreignkey. It then appends "+OK" and any DataCommand
 * results to the ServerResponse. Saves write metadata first and snapshot the old rows, then hand
 * new and old models to OracleTableCreater to bring the physical table, keys, indexes and foreign
 * keys in line. Deletes run DDL built from names passed through checkIdentifier, then remove the
 * matching metadata rows. All handlers share the inherited connection con, and viewmap caches view
 * text for the life of the instance.
 */
package com.callebex.dbmanager.server;

import com.callebex.np.auth.TUserinfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ResultCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.sqlserver.sqlapi.SqlDelete;
import com.callebex.sqlserver.sqlapi.SqlSelect;
import com.callebex.sqlserver.sqlapi.SqlTable;
import com.callebex.sqlserver.sqlapi.SqlWheresubcond;
import com.callebex.sqlserver.sqlapi.SqlapiFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

public class OracleDMService extends  DMService {

	/**
	 * View SQL text from user_views, keyed by the name the client sent; once a name is cached,
	 * queryviewcolumns serves it from here and does not query user_views again.
	 */
	private Map<String, String> viewmap = new HashMap<String, String>();

	
	public OracleDMService(Connection con) {
		super(con);
	}

	@Override
	protected void initCmdMethodMap() {
		// Each right-hand value is the name of a public handler below that takes (ClientRequest,
		// ServerResponse, TUserinfo).
		addCmdMethodMap("dbmanager-查询表或视图", "querytable");
		addCmdMethodMap("dbmanager-查询列", "querycolumns");
		addCmdMethodMap("dbmanager-保存表", "savetable");
		addCmdMethodMap("dbmanager-查找所有表", "queryalltable");
		addCmdMethodMap("dbmanager-查询视图列", "queryviewcolumns");
		addCmdMethodMap("dbmanager-删除列", "deletetableorcolumn");
		addCmdMethodMap("createall", "createall");
		addCmdMethodMap("dbmanager-删除视图", "deleteView");
		addCmdMethodMap("dbmanager-删除视图选中的列", "deleteSelectColumn");
	}

	// escapes single quotes for use inside a SQL string literal
	private static String quoteSql(String value) {
		// Null passes through unchanged; for example O'Brien becomes O''Brien.
		return value == null ? null : value.replace("'", "''");
	}

	// accepts only a plain (non-quoted) database object name for use in DDL
	private static String checkIdentifier(String name) {
		// The first character must be a letter, and the rest letters, digits, _, $ or #, so EMP_1
		// passes while 1EMP, a.b or "Emp" throw before any statement is built.
		if (name == null || !name.matches("[\\p{L}][\\p{L}\\p{N}_$#]*")) {
			throw new IllegalArgumentException("invalid identifier: " + name);
		}
		return name;
	}
	
	/**
	 * Returns the sys_table_cn rows whose name starts with the given text, plus one appended row
	 * for each Oracle view with that prefix that has no metadata row yet.
	 */
	public void querytable(ClientRequest req, ServerResponse resp,
			TUserinfo userinfo) throws Exception {
		ParamCommand pcmd = (ParamCommand) req.commandAt(1);
		String tablename = pcmd.getValue("tablename");
		SqlSelect select = new SqlSelect("sys_table_cn");
		select.column("*");
		select.where("tablename", "like", tablename + "%", 1);
		DBTableModel dm = execSelect(con, select);
	   
		select = new SqlSelect("user_views");
		select.column("view_name");
		select.where("view_name", "like", tablename + "%", 1);
		DBTableModel viewdm = execSelect(con, select);
		for(int row=0; row<viewdm.getRowCount(); row++) {
			String name = viewdm.getItemValue(row, "view_name");
			// A negative result means the view is not yet registered; registered views keep their
			// existing row, so no name appears twice.
			int r = dm.searchColumnvalue("tablename", name);
			if(r<0) {
				r = dm.getRowCount();
				dm.appendRow();
				dm.setItemValue(r, "tablename", name);
				// Appended view rows get kinds "2" and row status 1; getKinds only triggers
				// physical syncing for kinds "1", so these rows never drive DDL.
				dm.setItemValue(r, "kinds", "2");
				dm.setdbStatus(r, 1);		
			}
		}
		
		
		resp.addCommand(new StringCommand("+OK"));
		DataCommand dc = new DataCommand();
		dc.setDbmodel(dm);
		resp.addCommand(dc);
	}

	/**
	 * Removes only the metadata row for one column of one table; the physical column is left as it
	 * is.
	 */
	public void deleteSelectColumn(ClientRequest req, ServerResponse resp,
			TUserinfo userinfo) {
		ParamCommand comd = (ParamCommand) req.commandAt(1);
		String tablename = comd.getValue("tablename");
		comd =(ParamCommand) req.commandAt(2);
		String colname = comd.getValue("colname");
		String sql = "delete from sys_column_cn where tablename = '"+quoteSql(tablename)+"' and colname ='"+quoteSql(colname)+"'";
		DBUtils.executestmt(con, sql);
		resp.addCommand(new StringCommand("+OK"));
	}
	/**
	 * Lists every registered table name without any filter.
	 */
	public void queryalltable(ClientRequest req, ServerResponse resp,
			TUserinfo userinfo) throws Exception {
		SqlSelect select = new SqlSelect("sys_table_cn");
		select.column("tablename");
		DBTableModel dm = execSelect(con, select);
		resp.addCommand(new StringCommand("+OK"));
		DataCommand dc = new DataCommand();
		dc.setDbmodel(dm);
		resp.addCommand(dc);
	}
	
	/**
	 * The response holds "+OK" followed by four DataCommands in fixed order: columns, primary
	 * keys, indexes, foreign keys.
	 */
	public void querycolumns(ClientRequest req, ServerResponse resp,
			TUserinfo userinfo) throws Exception {
		ParamCommand pcmd = (ParamCommand) req.commandAt(1);
		String tablename = pcmd.getValue("tablename");

		
		SqlSelect select = new SqlSelect("sys_column_cn");
		select.column("*");
		select.where("tablename", tablename);
		DBTableModel dm = execSelect(con, select);
		
		resp.addCommand(new StringCommand("+OK"));
		DataCommand dc = new DataCommand();
		dc.setDbmodel(dm);
		resp.addCommand(dc);
		
		
		select = new SqlSelect("sys_pk");
		select.column("*");
		select.where("tablename", tablename);
		dm = execSelect(con, select);
		dc = new DataCommand();
		dc.setDbmodel(dm);
		resp.addCommand(dc);
		
		select = new SqlSelect("sys_index");
		select.column("*");
		select.where("tablename", tablename);
		dm = execSelect(con, select);
		dc = new DataCommand();
		dc.setDbmodel(dm);
		resp.addCommand(dc);
		
		
		select = new SqlSelect("sys_foreignkey");
		select.column("*");
		select.where("tablename", tablename);
		dm = execSelect(con, select);
		dc = new DataCommand();
		dc.setDbmodel(dm);
		resp.addCommand(dc);
	}

	/**
	 * Request layout: command 1 is the table model, 2 columns, 3 primary keys, 4 indexes, 5
	 * foreign keys, 6 the table name. Each of commands 2 to 5 is processed only when present. The
	 * table row is saved first so that getKinds, called from saveColumnTable, sees the saved kinds
	 * value.
	 */
	public void savetable(ClientRequest req, ServerResponse resp,
			TUserinfo userinfo) throws Exception {
		
		DataCommand dc = (DataCommand)req.commandAt(1);
		DBTableModel dm = dc.getDbmodel();
		SqlapiFactory.getDefault().saveDbmodel(con, dm, "sys_table_cn", "sys_table_cn");
	
		String tablename = ((StringCommand)req.commandAt(6)).getString();
		DBTableModel columnmodel = null;
		DataCommand colmand = (DataCommand) req.commandAt(2);
		if(colmand!=null) {
			columnmodel = colmand.getDbmodel();		
		}
		
		// An empty name sent in command 6 is replaced by the tablename of the first column row.
		if(tablename.length()==0) {
			tablename = gettalbename(columnmodel);
		}		
		saveColumnTable(req, resp, tablename, columnmodel, dm);	
		
		DataCommand pkmand = (DataCommand)req.commandAt(3);
		if(pkmand!=null) {			
			DBTableModel pkmodel = pkmand.getDbmodel();
			for(int row=0; row<pkmodel.getRowCount(); row++) {
				// Rows lacking either pkname or cols are removed; row-- offsets the shift after
				// removeRow, so with rows [blank, PK_A] the loop removes row 0 and then checks
				// PK_A at index 0.
				if(pkmodel.getItemValue(row, "pkname").length()==0 || pkmodel.getItemValue(row, "cols").length()==0) {
					pkmodel.removeRow(row);
					row--;
				}
			}
			// Unlike the index and foreign-key sections, this assignment is unconditional, so an
			// empty pk model leaves tablename as "" and the later sections fall back to their own
			// models.
			tablename = gettalbename(pkmodel);
			
			SqlapiFactory.getDefault().saveDbmodel(con, pkmodel, "sys_pk", "sys_pk");	
			
			resp.addCommand(new StringCommand("+OK"));
			
			OracleTableCreater t = new OracleTableCreater();			
			// synptable runs only when a name is known and at least one pk row survived the
			// filter.
			if(tablename.length()>0 && pkmodel.getRowCount()>0) {
				t.synptable(tablename, con, columnmodel);
			}			
		}
		DataCommand indexmand = (DataCommand)req.commandAt(4);
		if(indexmand!=null) {			
			DBTableModel indexmodel = indexmand.getDbmodel();
			if(tablename.length()==0) {
				tablename = gettalbename(indexmodel);
			}
			
			// Pairwise comparison of the cols strings throws before any index metadata is saved.
			// The match is exact, so "A,B" and "B,A" count as different.
			for(int x=0; x<indexmodel.getRowCount(); x++) {
				for(int y=x + 1;y<indexmodel.getRowCount();y++) {
					if(indexmodel.getItemValue(x, "cols").equals(indexmodel.getItemValue(y, "cols"))) {
						throw new Exception("索引的字段重复："+indexmodel.getItemValue(x, "cols"));
					}
					
				}
			}
			SqlSelect select = new SqlSelect("sys_index");
			select.column("*");
			select.where("tablename", tablename);
			
			// The previous index rows are read before saving so that synitable can compare old and
			// new definitions.
			DBTableModel oldmodel = execSelect(con, select);
			
			
			SqlapiFactory.getDefault().saveDbmodel(con, indexmodel, "sys_index", "sys_index");
			
			resp.addCommand(new StringCommand("+OK"));
			OracleTableCreater t = new OracleTableCreater();			
			if(tablename.length()>0) {				
				t.synitable(tablename, con, indexmodel, oldmodel);
			}			
		}
		//////////////////////////////////////////外键///////////////////////////////
		DataCommand fkmand = (DataCommand)req.commandAt(5);
		if(fkmand!=null) {
			DBTableModel fkmodel = fkmand.getDbmodel();
			if(tablename.length()==0) {
				tablename = gettalbename(fkmodel);
			}
			
			SqlSelect select = new SqlSelect("sys_foreignkey");
			select.column("*");
			select.where("tablename", tablename);
			
			// As with indexes, the old foreign-key rows are snapshotted before the save that
			// replaces them.
			DBTableModel oldmodel = execSelect(con, select);
			
			
			SqlapiFactory.getDefault().saveDbmodel(con, fkmodel, "sys_foreignkey", "sys_foreignkey");	
			
			resp.addCommand(new StringCommand("+OK"));
			
			OracleTableCreater t = new OracleTableCreater();
			
			if(tablename.length()>0) {
				
				t.synftable(tablename, con, fkmodel, oldmodel);
			}
			
		}
	}

	
	/**
	 * Takes the name from the first row, or returns "" for a model with no rows.
	 */
	String gettalbename(DBTableModel dm) {
		if(dm.getRowCount()>0) {
			return dm.getItemValue(0, "tablename");
		}
		
		return "";
	}
	/**
	 * 保存表
	 */
	private void saveColumnTable(ClientRequest req, ServerResponse resp,
			String tablename, DBTableModel columnmodel,DBTableModel tabledm) throws Exception {
		// Reads command 2 again and returns without any effect when it or its model is absent.
		DataCommand colmand = (DataCommand) req.commandAt(2);
		if(colmand==null) {
			return ;
		}
		DBTableModel coldm = colmand.getDbmodel();
		if(coldm == null) {
			return ;
		}else {
			// The first column row's tablename overrides the name passed in.
			if(columnmodel.getRowCount()>0) {
				tablename = columnmodel.getItemValue(0, "tablename");
			}
			// Only kinds "1" leads to physical syncing below; an empty name or a missing
			// sys_table_cn row yields "".
			String kinds = getKinds(con, tablename);
		
			SqlSelect select = new SqlSelect("sys_column_cn");
			select.column("*");
			select.where("tablename", tablename);
			
			// The column rows as they were before this save; synctable compares them with the new
			// model.
			DBTableModel oldmodel = execSelect(con, select);
			
			ResultCommand rc = SqlapiFactory.getDefault().saveDbmodel(con, coldm, "sys_column_cn", "sys_column_cn");
			// A nonzero result aborts with the save's message before any DDL runs.
			if(rc.getResult()!=0) {
				throw new Exception(rc.getMessage());
			}
			if(tablename.length()>0 && kinds.equals("1") ) {			
				try {
					OracleTableCreater t = new OracleTableCreater();
					// If syncing the physical table fails, the connection's current transaction is
					// rolled back and the exception rethrown to the caller.
					t.synctable(tablename, con, columnmodel, oldmodel);
				} catch (Exception e) {
					e.printStackTrace();
					con.rollback();
					throw e;
				}
			}
			
			coldm.setResultByTmppkid(rc.getLineresults());
			
			// Copies Oracle's column positions into the metadata. Names are looked up upper-cased
			// in user_tab_cols, and colname must equal column_name exactly. Only changed ids mark
			// rows modified, so the second save runs only when a position actually differs.
			SqlSelect sl = new SqlSelect("user_tab_cols");
			sl.column("column_id");
			sl.column("column_name");
			sl.where("table_name", tablename.toUpperCase());
			DBTableModel sldm = execSelect(con, sl);
			for(int k = 0; k<sldm.getRowCount();k++) {
				String column_name = sldm.getItemValue(k, "column_name");
				int r = coldm.searchColumnvalue("colname", column_name);
				if(r>-1) {
					String id = sldm.getItemValue(k, "column_id");
					if(!coldm.getItemValue(r, "column_id").equals(id)) {
						coldm.setItemValue(r, "column_id", id);
					}
				}
			}
			
			if(coldm.getModifiedData().getRowCount()>0){ 
				rc = SqlapiFactory.getDefault().saveDbmodel(con, coldm, "sys_column_cn", "sys_column_cn");
				if(rc.getResult()!=0) {
					throw new Exception(rc.getMessage());
				}
			}
			return ;
		}
		
		
	}
	/**
	 * 判断是新建表 还是 已建表
	 */
	private String getKinds(Connection con, String tablename) throws Exception {
		// An empty or null name short-circuits to "", which the caller treats as a table that is
		// not synced.
		if(tablename==null || tablename.length() == 0) {
			return "";
		}
		SqlSelect select = new SqlSelect("sys_table_cn");
		select.addSelectcolumn("kinds");
		select.where.addSubcond(new SqlWheresubcond("tablename", "=", tablename, 1));
		DBTableModel dm = execSelect(con, select);
		if(dm == null || dm.getRowCount() == 0) {
			return "";
		}
		return dm.getItemValue(0, "kinds");
	}

	/**
	 * Merges the metadata columns of a view or table with the columns Oracle reports for it, saves
	 * any differences, and returns the merged model plus the view's SQL text.
	 */
	public void queryviewcolumns(ClientRequest req, ServerResponse resp,
			TUserinfo userinfo) throws Exception {
		ParamCommand pc = (ParamCommand) req.commandAt(1); 
		String tablename = pc.getValue("tablename");
		
		// A missing name returns with nothing added to the response.
		if (tablename == null || "".equals(tablename)) {
			return;
		}
	
		DataCommand dc = new DataCommand();

		SqlSelect select = new SqlSelect("sys_column_cn");
		select.column("*");
		select.where("tablename", tablename);
		DBTableModel dm = execSelect(con, select);

		// seqid is flagged as the key column and given the sequence sys_column_cn_seq before rows
		// are appended and saved below.
		DBColumnDisplayInfo info = dm.getDBColumnDisplayInfo("seqid");
		info.setIspk(true);
		info.setSeqname("sys_column_cn_seq");

		select = new SqlSelect("user_tab_columns");
		select.column("*");
		select.where("TABLE_NAME", tablename.toUpperCase());
		DBTableModel dbmodel = execSelect(con, select);
		// When Oracle reports no columns for the upper-cased name, the object is treated as gone:
		// its column and table metadata are deleted and nothing is added to the response.
		if (dbmodel == null || dbmodel.getRowCount()==0) {
			String sql ="delete from sys_column_cn where tablename = '" + quoteSql(tablename) + "'";
			DBUtils.executestmt(con, sql);
			sql ="delete from sys_table_cn where tablename = '" + quoteSql(tablename) + "'";
			DBUtils.executestmt(con, sql);
			return ;
		}

		// Metadata columns absent from Oracle get row status 3 before the save.
		for (int k = 0; k < dm.getRowCount(); k++) {
			String colname = dm.getItemValue(k, "colname");
			int r = dbmodel.searchColumnvalue("column_name", colname);
			if (r < 0) {
				dm.setdbStatus(k, 3);
			}
		}
		// Oracle columns without metadata are appended, with data_length taken from Oracle's
		// data_precision; columns already present only get their column_id refreshed.
		for (int k = 0; k < dbmodel.getRowCount(); k++) {
			String colname = dbmodel.getItemValue(k, "column_name");
			int r = dm.searchColumnvalue("colname", colname);
			if (r < 0) {
				int row = dm.getRowCount();
				dm.appendRow();
				dm.setItemValue(row, "tablename", dbmodel.getItemValue(k,
						"table_name"));
				dm.setItemValue(row, "colname", dbmodel.getItemValue(k,
						"column_name"));
				dm.setItemValue(row, "data_type", dbmodel.getItemValue(k,
						"data_type"));
				dm.setItemValue(row, "data_length", dbmodel.getItemValue(k,
						"data_precision"));
				dm.setItemValue(row, "data_scale", dbmodel.getItemValue(k,
						"data_scale"));
				dm.setItemValue(row, "column_id", dbmodel.getItemValue(k,
						"column_id"));
			}else {
				dm.setItemValue(r, "column_id", dbmodel.getItemValue(k,
				"column_id"));
			}
		}

		if (dm.getModifiedData().getRowCount() > 0) {
			ResultCommand rc = SqlapiFactory.getDefault().saveDbmodel(con, dm,
					"sys_column_cn", "sys_column_cn");
			if (rc.getResult() != 0) {
				throw new Exception(rc.getMessage());
			}
			dm.setResultByTmppkid(rc.getLineresults());
		}

		// If no rows remain, a query on the object itself with the condition 1=0 returns no rows
		// but supplies its column structure.
		if (dm.getRowCount() == 0) {
			select = new SqlSelect(tablename);
			select.column("*");
			select.otherwheres = "1=0";
			dm = execSelect(con, select);
		}
		
		dm.sort("column_id:asc");

		dc.setDbmodel(dm);

		PreparedStatement ps = null;
		ResultSet rs = null;
		ParamCommand sc = new ParamCommand();

		// On a cache miss the text is fetched with a bound parameter and cached. Errors are
		// printed and swallowed, so the response is still sent, just without a text parameter.
		if (viewmap.get(tablename) != null) {
			sc.addParam("text", viewmap.get(tablename));
		} else {
			try {
				ps = con
						.prepareStatement(" select text from user_views  where view_name=?");
				ps.setString(1, tablename);
				rs = ps.executeQuery();

				while (rs.next()) {
					String value = rs.getString("text");
					sc.addParam("text", value);
					viewmap.put(tablename, value);
				}
				rs.close();
				ps.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (ps != null) {
					ps.close();
				}
				if (rs != null) {
					rs.close();
				}
			}
		}
		// Response order: "+OK", the merged column model, then the parameter holding the view
		// text.
		resp.addCommand(new StringCommand("+OK"));
		resp.addCommand(dc);
		resp.addCommand(sc);

	}

	/**
	 * Commands 1 to 3 carry the table name, the item to delete ("other") and which metadata table
	 * it belongs to. Both values non-empty deletes one item; both empty drops the whole table. Any
	 * other mix, including nulls since "".equals(null) is false, adds nothing to the response.
	 */
	public void deletetableorcolumn(ClientRequest req, ServerResponse resp,
			TUserinfo userinfo) throws Exception {
		ParamCommand pc = (ParamCommand) req.commandAt(1);
		String tablename = pc.getValue("tablename");
		pc = (ParamCommand) req.commandAt(2);
		String colName = pc.getValue("other");
		pc = (ParamCommand) req.commandAt(3);
		String table = pc.getValue("table");

		SqlDelete delete = new SqlDelete();

		if (!"".equals(table) && !"".equals(colName)) {
			todeleteSelect(colName, tablename, delete, table, resp);
		}

		if ("".equals(table) && "".equals(colName)) {
			todeleteTable(tablename, delete, resp);
		}
	}

	/**
	 * 删除表并且在配置表中删除对应数据
	 */
	private void todeleteTable(String tablename, SqlDelete delete,
			ServerResponse resp) throws Exception {
		// Metadata is cleared only when dropTable reports success; otherwise the method returns
		// with no response command.
		if(dropTable(tablename)){
			
		}else {
			return;
		}
			
		delete.setTable(new SqlTable("sys_table_cn"));
		delete.where("tablename", tablename);
		SqlapiFactory.getDefault().execDelete(con, delete);

		delete = new SqlDelete();
		delete.setTable(new SqlTable("sys_pk"));
		delete.where("tablename", tablename);
		SqlapiFactory.getDefault().execDelete(con, delete);

		delete = new SqlDelete();
		delete.setTable(new SqlTable("sys_index"));
		delete.where("tablename", tablename);
		SqlapiFactory.getDefault().execDelete(con, delete);

		delete = new SqlDelete();
		delete.setTable(new SqlTable("sys_column_cn"));
		delete.where("tablename", tablename);
		SqlapiFactory.getDefault().execDelete(con, delete);

		delete = new SqlDelete();
		delete.setTable(new SqlTable("sys_foreignkey"));
		delete.where("tablename", tablename);
		SqlapiFactory.getDefault().execDelete(con, delete);

		resp.addCommand(new StringCommand("+OK"));
         // The five metadata deletes are committed together after "+OK" is queued.
         con.commit();
	} 
	/**
	 * Returns true without DDL when user_tables has no such table, so metadata-only entries can
	 * still be removed. Returns false when the DROP fails. An invalid name throws from
	 * checkIdentifier before the try.
	 */
	private boolean dropTable(String tablename) throws Exception {
		SqlSelect select = new SqlSelect("user_tables");
		select.column("*");
		select.where("table_name", tablename.toUpperCase());
		DBTableModel db = execSelect(con, select);
		if(db==null || db.getRowCount()==0){
			return true;
		}
		String sql = "drop table "+checkIdentifier(tablename);
		Statement stmt = null;
		try {
			stmt = con.createStatement();			
			stmt.execute(sql);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}finally{
			if(stmt!=null){
				stmt.close();
			}
		}		
		return true;
	}
	/**
	 * 删除在表中具体选中行
	 */
	private void todeleteSelect(String other, String tablename,
			SqlDelete delete, String table, ServerResponse resp) throws Exception {
		// The delete starts with the table and tablename condition; each branch below adds its own
		// key condition. An unrecognised table runs nothing and adds no response.
		delete.setTable(new SqlTable(table));
		delete.where("tablename", tablename);

		if ("sys_pk".equals(table)) {
			toDeletePkTableSelectedRow(other, tablename, delete, resp);
		}
		if ("sys_foreignkey".equals(table)) {
			toDeleteFkTableSelectedRow(other, tablename, delete, resp);

		}
		if ("sys_index".equals(table)) {
			toDeleteIndexTableSelectedRow(other, tablename, delete, resp);
		
		}
		if ("sys_column_cn".equals(table)) {
			toDeleteColumnTableSelectedRow(other, tablename, delete, resp);
		}

		
	}

	/**
	 * 删除PK约束 并且在配置表中删除选中行
	 */
	private void toDeletePkTableSelectedRow(String other, String tablename,
			SqlDelete delete, ServerResponse resp) throws Exception{
			// The result of dropPKFromTable is not checked, so the metadata row is removed whether
			// or not the constraint was dropped.
			dropPKFromTable(tablename,other);		
			delete.where("pkname", other);
			SqlapiFactory.getDefault().execDelete(con, delete);
			resp.addCommand(new StringCommand("+OK"));		
	}
	
	private boolean dropPKFromTable(String tablename, String other) throws Exception {
		// CASCADE also drops the foreign keys that depend on this primary key.
		String sql = "alter table "+checkIdentifier(tablename)+" drop constraint "+checkIdentifier(other) +" cascade";
		Statement stmt = null;
		try {
			stmt = con.createStatement();			
			stmt.execute(sql);
		} catch (Exception e) {
			e.printStackTrace();
			return true;			
		}finally{
			if(stmt!=null){
				stmt.close();
			}
		}
		return true;	
	}

	/**
	 * 删除FK约束并且在配置表中删除选中行
	 */
	private void toDeleteFkTableSelectedRow(String other, String tablename,
			SqlDelete delete, ServerResponse resp) throws Exception{
	
		// The boolean result is ignored; the metadata row is deleted even when the DROP CONSTRAINT
		// fails.
		dropForeignkeyFromTable(tablename,other);		
		delete.where("foreignkeyname", other);
		   
		SqlapiFactory.getDefault().execDelete(con, delete);
		resp.addCommand(new StringCommand("+OK"));
		
	}
	private boolean dropForeignkeyFromTable(String tablename, String other) throws Exception {
		String sql = "alter table "+checkIdentifier(tablename)+" drop constraint "+checkIdentifier(other) +" cascade";
		Statement stmt = null;
		try {
			stmt = con.createStatement();			
			stmt.execute(sql);
		} catch (Exception e) {
			return false;
		}finally{
			if(stmt!=null){
				stmt.close();
			}
		}	
		return true;
	}
	
	/**
	 * 删除Index并且在配置表中删除选中行
	 */
	private void toDeleteIndexTableSelectedRow(String other, String tablename,
			SqlDelete delete, ServerResponse resp) throws Exception {
		// Any failure here, including a rejected identifier, is swallowed, and the metadata row is
		// deleted regardless.
		try {
			dropIndexFromTable(tablename,other);
		} catch (Exception e) {
		}	
		delete.where("indexname", other);
		SqlapiFactory.getDefault().execDelete(con, delete);
		resp.addCommand(new StringCommand("+OK"));
		
	}
	private void dropIndexFromTable(String tablename, String other) throws Exception {
		// Only the index name is used; tablename plays no part in the statement.
		String sql = "drop index "+checkIdentifier(other);
		Statement stmt = null;
		try {
			stmt = con.createStatement();			
			stmt.execute(sql);
		}finally{
			stmt.close();
		}
	}
	/**
	 * 删除Column并且在配置表中删除选中行
	 */
	private void toDeleteColumnTableSelectedRow(String other,
			String tablename, SqlDelete delete, ServerResponse resp) throws Exception{
		// The column is dropped only when no primary key, foreign key or index metadata names it.
		// Otherwise the response gets a message string instead of "+OK", chosen by the code
		// deleteCascade returns.
		if (deleteCascade(tablename, other) == 0) {
			dropColFromTable(tablename,other);
			delete.where("colname", other);
			SqlapiFactory.getDefault().execDelete(con, delete);
			resp.addCommand(new StringCommand("+OK"));
		} else {
			if (deleteCascade(tablename, other) == 1) {
				resp.addCommand(new StringCommand("该列为主键，不能被删除"));
			}
			if (deleteCascade(tablename, other) == 2) {
				resp.addCommand(new StringCommand("该列为外键，不能被删除"));
			}
			if (deleteCascade(tablename, other) == 3) {
				resp.addCommand(new StringCommand("该列为索引，不能被删除"));
			}
		}	
	}
		

	private boolean dropColFromTable(String tablename, String colName) throws Exception {
		String sql = "alter table "+checkIdentifier(tablename)+" drop column "+checkIdentifier(colName);
		Statement stmt = null;
		try {
			stmt = con.createStatement();			
			stmt.execute(sql);
		} catch (Exception e) {
			return false;
		}
		finally{
			stmt.close();
			// The commit in finally runs whether the DROP COLUMN succeeded or failed, before the
			// caller deletes the metadata row.
			con.commit();
		}
		return true;
	}
	/**
	 * 查找是否删除的列用于主键、索引或外键
	 */
	private int deleteCascade(String tablename, String other) throws Exception {
		SqlSelect sqlselect = new SqlSelect("sys_pk");
		sqlselect.column("cols");
		sqlselect.where("tablename", tablename);
		DBTableModel db = execSelect(con, sqlselect);
		if(db!=null){
			for (int i = 0; i < db.getRowCount(); i++) {
				String[] str = db.getItemValue(i, "cols").split(",");
				for (int r = 0; r < str.length; r++) {
					if (other.equals(str[r])) {
						return 1;
					}
				}
			}	
		}		

		sqlselect = new SqlSelect("sys_foreignkey");
		sqlselect.column("col");
		sqlselect.where("tablename", tablename);
		 db = execSelect(con, sqlselect);
		 if(db!=null){
				for (int i = 0; i < db.getRowCount(); i++) {
					String[] str = db.getItemValue(i, "col").split(",");
					for (int r = 0; r < str.length; r++) {
						if (other.equals(str[r])) {
							return 2;
						}
					}
				}	
		}
	
		sqlselect = new SqlSelect("sys_index");
		sqlselect.column("cols");
		sqlselect.where("tablename", tablename);
		 db = execSelect(con, sqlselect);
		 if(db!=null){
				for (int i = 0; i < db.getRowCount(); i++) {
					String[] str = db.getItemValue(i, "cols").split(",");
					for (int r = 0; r < str.length; r++) {
						if (other.equals(str[r])) {
							return 3;
						}
					}
				}		
		}
	
		return 0;
	}

	/**
	 * Rebuilds every kinds "1" table from its metadata. The first loop passes
	 * dbcolumn.copyStruct() and the sorted dbcolumn to synctable. The second loop adds foreign
	 * keys only after all tables have been processed.
	 */
	public void createall(ClientRequest req, ServerResponse resp,
			TUserinfo userinfo) throws Exception {
		SqlSelect select = new SqlSelect("sys_table_cn");
		select.column("*");
		select.where("kinds", "1");
		DBTableModel dm = execSelect(con, select);
		OracleTableCreater t = new OracleTableCreater();
		for (int row = 0; row < dm.getRowCount(); row++) {
			String tablename = dm.getItemValue(row, "tablename");	

			SqlSelect sel = new SqlSelect("sys_column_cn");
			sel.column("*");
			sel.where("tablename", tablename);
			DBTableModel dbcolumn = execSelect(con, sel);

			dbcolumn.sort("column_id:asc");

			t.synctable(tablename, con, dbcolumn.copyStruct(), dbcolumn);		
		}

		for (int row = 0; row < dm.getRowCount(); row++) {
			String tablename = dm.getItemValue(row, "tablename");	
			t.addfk(con, tablename);		}

		resp.addCommand(new StringCommand("+OK"));
	}

	/**
	 * Removes only the table and column metadata for the view; no DROP VIEW is issued and no
	 * commit is made here.
	 */
	public void deleteView(ClientRequest req, ServerResponse resp,
			TUserinfo userinfo) throws Exception {
		ParamCommand para = (ParamCommand)req.commandAt(1) ;
		String tablename = para.getValue("tablename");
		String sql = "delete from sys_table_cn where tablename = '"+quoteSql(tablename)+"'";
		DBUtils.executestmt(con, sql);  
		sql = "delete from sys_column_cn where tablename = '"+quoteSql(tablename)+"'";
		DBUtils.executestmt(con, sql);  
		resp.addCommand(new StringCommand("+OK"));
		
	}
}
