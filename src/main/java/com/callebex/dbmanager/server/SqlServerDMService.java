/*
 * Serves database-manager commands against SQL Server. It reads and writes the dictionary tables
 * sys_table_cn, sys_column_cn, sys_pk, sys_index and sys_foreignkey, and brings the real tables,
 * keys, indexes and columns into line through SqlServerTableCreater or direct DDL. Each handler
 * takes its inputs from the request's commands by position, starting at index 1. It works on the
 * connection con held by the base class and answers with a "+OK" StringCommand, then DataCommand
 * or ParamCommand payloads, or with a single message string when it refuses. Writes are committed
 * step by step with con.commit, so a failure partway leaves the earlier steps committed.
 */
package com.callebex.dbmanager.server;

import com.callebex.np.auth.TUserinfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.sqlserver.sqlapi.SqlDelete;
import com.callebex.sqlserver.sqlapi.SqlJoinSelect;
import com.callebex.sqlserver.sqlapi.SqlSelect;
import com.callebex.sqlserver.sqlapi.SqlTable;
import com.callebex.sqlserver.sqlapi.SqlapiFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SqlServerDMService extends DMService {

	/**
	 * All handlers run on this one connection, so they share its transaction state.
	 */
	public SqlServerDMService(Connection con) {
		super(con);
	}

    /**
     * The second string of each pair is the name of a handler method in this class, so renaming a
     * handler means changing its entry here too.
     */
    @Override
    protected void initCmdMethodMap() {
        addCmdMethodMap("dbmanager-查询表或视图","querytable");
        addCmdMethodMap("dbmanager-查询列","querycolumns");
        addCmdMethodMap("dbmanager-保存表","savetable");
        addCmdMethodMap("dbmanager-查找所有表","queryalltable");
        addCmdMethodMap("dbmanager-查询视图列","queryviewcolumns");
        addCmdMethodMap("dbmanager-删除列","deletetableorcolumn");
        addCmdMethodMap("createall","createall");
        addCmdMethodMap("dbmanager-删除视图", "deleteView");
    }

	/**
	 * Lists the dictionary rows whose name starts with the given text, then adds every database
	 * view that the dictionary does not list yet.
	 */
	public void querytable(ClientRequest req, ServerResponse resp, TUserinfo userinfo)
	throws Exception
	{
        ParamCommand pcmd = (ParamCommand) req.commandAt(1);
		String tablename = pcmd.getValue("tablename");
		
		SqlSelect select = new SqlSelect("sys_table_cn");
		select.column("*");
		// The name is used as a prefix, so "ord" becomes like 'ord%' and matches both "orders" and
		// "order_items".
		select.where("tablename", "like",tablename+"%",1);
		DBTableModel dm  = execSelect(con, select);

		// Views are read from sysobjects with xtype V and are not filtered by the prefix, so every
		// view is returned.
		select = new SqlSelect("sysobjects");
		select.column("name");
		select.where("xtype","V");
		DBTableModel viewdm = execSelect(con, select);
		for(int row = 0; row < viewdm.getRowCount(); row++){
			String name = viewdm.getItemValue(row,"name");
			// A negative index means the view has no dictionary row yet; a view already in the
			// dictionary is left as stored.
			int r = dm.searchColumnvalue("tablename", name);
			if(r < 0){
				// The new row goes at the end, so its index is the row count taken before
				// appendRow. kinds "2" marks it as a view, and saveColumnTable later alters only
				// tables whose kinds is "1".
				r = dm.getRowCount();
        		dm.appendRow();
        		dm.setItemValue(r, "tablename", name);
        		dm.setItemValue(r, "kinds", "2");
        		dm.setdbStatus(r, 1);
			}
		}
		
        // The client receives "+OK" followed by one DataCommand holding the merged model.
        resp.addCommand(new StringCommand("+OK"));
        DataCommand dc = new DataCommand();
        dc.setDbmodel(dm);
        resp.addCommand(dc);
	}
	
	/**
	 * Returns just the tablename column of every dictionary table row, with no filter.
	 */
	public void queryalltable(ClientRequest req, ServerResponse resp, TUserinfo userinfo)
	throws Exception
	{
		SqlSelect select = new SqlSelect("sys_table_cn");
		select.column("tablename");
		DBTableModel dm  = execSelect(con, select);
		
        resp.addCommand(new StringCommand("+OK"));
        DataCommand dc = new DataCommand();
        dc.setDbmodel(dm);
        resp.addCommand(dc);
	}
	
	/**
	 * The client reads four models in this fixed order after "+OK": columns, primary keys,
	 * indexes, foreign keys. Each is filtered on the exact table name.
	 */
	public void querycolumns(ClientRequest req, ServerResponse resp, TUserinfo userinfo)
	throws Exception
	{
        ParamCommand pcmd = (ParamCommand) req.commandAt(1);
		String tablename = pcmd.getValue("tablename");
		SqlSelect select = new SqlSelect("sys_column_cn");
		select.column("*");
		select.where("tablename", tablename);
		DBTableModel dm  = execSelect(con, select);
		
        resp.addCommand(new StringCommand("+OK"));
        DataCommand dc = new DataCommand();
        dc.setDbmodel(dm);
        resp.addCommand(dc);
        
        select = new SqlSelect("sys_pk");
		select.column("*");
		select.where("tablename",tablename);
        dm  = execSelect(con, select);
        dc = new DataCommand();
        dc.setDbmodel(dm);
        resp.addCommand(dc);
        
        select = new SqlSelect("sys_index");
        select.column("*");
		select.where("tablename",tablename);
        dm  = execSelect(con, select);
        dc = new DataCommand();
        dc.setDbmodel(dm);
        resp.addCommand(dc);
        
        select = new SqlSelect("sys_foreignkey");
        select.column("*");
		select.where("tablename",tablename);
        dm  = execSelect(con, select);
        dc = new DataCommand();
        dc.setDbmodel(dm);
        resp.addCommand(dc);
	}

	
	/**
	 * Saves up to five sections taken from commands 1 to 5: table, columns, primary key, indexes,
	 * foreign keys. Commands 2 to 5 are null-checked and so may be absent. The primary-key, index
	 * and foreign-key sections each commit and add their own "+OK", so a response carries zero to
	 * three of them.
	 */
	public void savetable(ClientRequest req, ServerResponse resp, TUserinfo userinfo)
	throws Exception
	{
		DataCommand dc = (DataCommand) req.commandAt(1);
        DBTableModel lefttablemodel = dc.getDbmodel();
        // The table name is taken from the first model that has a row, in section order. It stays
        // "" while every model read so far is empty.
        String tablename = gettalbename(lefttablemodel);

        //保存表
        SqlapiFactory.getDefault().saveDbmodel(con,lefttablemodel,"sys_table_cn","sys_table_cn");
        
        //保存列
        DBTableModel columntablemodel  = null;
        DataCommand colmand = (DataCommand) req.commandAt(2);
        if (colmand != null) { 
        	columntablemodel = colmand.getDbmodel();
        }

        if(tablename.length() == 0)
        	tablename = gettalbename(columntablemodel);
        
        // saveColumnTable reads command 2 again on its own and may swap in the name from the
        // column model's first row.
        saveColumnTable(req, resp, tablename, columntablemodel  , lefttablemodel);

        //保存主键
        DataCommand pkmand = (DataCommand) req.commandAt(3);
        if (pkmand != null) {
        	DBTableModel pkmodel = pkmand.getDbmodel();
        	if(tablename.length() == 0)
        		tablename = gettalbename(pkmodel);
        	//去掉主键字段中的空字段行
        	for(int row = 0;row < pkmodel.getRowCount();row++){
        		// Rows missing either the key name or its columns are dropped. After removeRow,
        		// row-- makes the loop revisit the same index: with rows 0,1,2 and row 1 blank,
        		// old row 2 moves to index 1 and is checked next.
        		if(pkmodel.getItemValue(row,"pkname").length()==0||pkmodel.getItemValue(row,"cols").length()==0){
        			pkmodel.removeRow(row);
        			row--;
        		}
        	}
        	if(pkmodel.getRowCount()>0){
	            SqlSelect select = new SqlSelect("sys_pk");
	            select.column("*");
	            select.where("tablename", tablename);
	            DBTableModel oldpkmodel = execSelect(con,select);
	            // Only the first remaining row is used, since a table has one primary key.
	            String pkname = pkmodel.getItemValue(0, "pkname");
	            String cols   = pkmodel.getItemValue(0, "cols");
	            String sql = "";
	            // When a key is already stored, cols and pkname are updated separately, and only
	            // if no stored row holds the same value. For example, stored (PK_t,"a,b") against
	            // new (PK_t,"a,b,c") updates only cols.
	            if(oldpkmodel.getRowCount()>0){
	            	if(oldpkmodel.searchColumnvalue("cols", cols)==-1){
	            		// escapeSql doubles each single quote so that the value stays inside its
	            		// string literal.
	            		sql = "update sys_pk set cols = '"+escapeSql(cols)+"' where tablename ='"+escapeSql(tablename)+"'";
	            		DBUtils.executestmt(con,sql);
	            	}
	            	if(oldpkmodel.searchColumnvalue("pkname", pkname)==-1){
	            		sql = "update sys_pk set pkname ='"+escapeSql(pkname)+"' where tablename ='"+escapeSql(tablename)+"'";
	            		DBUtils.executestmt(con,sql);
	            	}
	            }
	            else{
	            	sql = "insert into sys_pk(tablename,pkname,cols) values('"+escapeSql(tablename)+"','"+escapeSql(pkname)+"','"+escapeSql(cols)+"')";
	            	DBUtils.executestmt(con,sql);
	            }
	            // synptable changes the real table only when a table name is known; otherwise only
	            // the dictionary changes.
	            SqlServerTableCreater t = new SqlServerTableCreater();
	            if(tablename.length()>0){
	            	t.synptable(tablename, con, pkname, cols);
	            }
	            // One commit covers both the dictionary writes and synptable's work for this
	            // section.
	            con.commit();
	            resp.addCommand(new StringCommand("+OK"));
        	}
        }
        
        //保存索引
        DataCommand indexmand = (DataCommand) req.commandAt(4);
        if (indexmand != null) { 
        	DBTableModel indexmodel = indexmand.getDbmodel();
        	if(tablename.length() == 0)
        		tablename = gettalbename(indexmodel);
        	// Each pair of index rows is compared on the exact cols text, so "a,b" and "b,a" are
        	// not treated as duplicates. The throw happens before any index write in this section.
        	for(int x = 0;x<indexmodel.getRowCount();x++){
        		for(int y = x+1;y<indexmodel.getRowCount();y++){
        			if(indexmodel.getItemValue(x, "cols").equals(indexmodel.getItemValue(y, "cols")))
        				throw new Exception("索引的字段重复："+indexmodel.getItemValue(x, "cols"));
        		}
        	}
            // The stored index rows are read before saveDbmodel replaces them, so synitable can
            // compare the old set against the new one.
            SqlSelect select = new SqlSelect("sys_index");
            select.column("*");
            select.where("tablename", tablename);
            DBTableModel oldmodel = execSelect(con,select);
            SqlapiFactory.getDefault().saveDbmodel(con,indexmodel,"sys_index","sys_index");
            SqlServerTableCreater t = new SqlServerTableCreater();
            if(tablename.length() > 0){
            	t.synitable(tablename,con,indexmodel,oldmodel);
            }
            con.commit();
            resp.addCommand(new StringCommand("+OK"));
        }
        
        //保存外键
        DataCommand fkmand = (DataCommand) req.commandAt(5);
        if (fkmand != null) { 
        	// Only this section rolls back on failure. Sections committed above stay in place.
        	try{
	        	DBTableModel fkmodel = fkmand.getDbmodel();
	        	if(tablename.length() == 0)
	        		tablename = gettalbename(fkmodel);
	            // As with indexes, the old foreign keys are captured before the save so synftable
	            // can compare them.
	            SqlSelect select = new SqlSelect("sys_foreignkey");
	            select.column("*");
	            select.where("tablename", tablename);
	            DBTableModel oldmodel = execSelect(con,select);
	            SqlapiFactory.getDefault().saveDbmodel(con,fkmodel,"sys_foreignkey","sys_foreignkey");
	            SqlServerTableCreater t = new SqlServerTableCreater();
	            if(tablename.length() > 0){
	            	t.synftable(tablename, con,fkmodel,oldmodel);
	            }
	            con.commit();
	            resp.addCommand(new StringCommand("+OK"));
        	}catch(Exception e){
        		e.printStackTrace();
        		con.rollback();
        		throw e;
        	}
        }
        
	}
	
	/**
	 * Returns "" for a model with no rows, which callers test with length() to try the next model.
	 */
	String gettalbename(DBTableModel dm){
		if(dm.getRowCount() > 0)
			return dm.getItemValue(0,"tablename");
		return "";
	}
	
	// 单引号转义，用于拼接到SQL字符串常量中
	private static String escapeSql(String value){
		if(value == null)
			return null;
		// For example, O'Brien becomes O''Brien.
		return value.replace("'", "''");
	}
	
	// SQL Server 标识符定界，用于拼接表名、列名、约束名
	private static String quoteName(String name){
		// A closing bracket inside the name is doubled, so a]b becomes [a]]b] and the name cannot
		// end the identifier early.
		return "[" + name.replace("]", "]]") + "]";
	}
	
	/**
	 * Saves the column dictionary rows for one table and, for an ordinary table, alters the real
	 * table to match.
	 */
	private void saveColumnTable(ClientRequest req, ServerResponse resp, String tablename,
			DBTableModel columnmodel,DBTableModel tabledm) throws Exception {
		DBTableModel coldm;
        // coldm, read here, is what gets saved. columnmodel, passed by the caller from the same
        // command, is what synctable compares against the old rows.
        DataCommand colmand = (DataCommand) req.commandAt(2);
        if (colmand != null) { 
        	coldm = colmand.getDbmodel();
            if (coldm != null) {
            	// The column model's first row overrides the table name passed in.
            	if(columnmodel.getRowCount()>0){
            		tablename = columnmodel.getItemValue(0, "tablename");
            	}
            	int r = -1;
            	if(tabledm != null)
            		r = tabledm.searchColumnvalue("tablename", tablename);
            	// kinds defaults to "1" when the table model has no row for this name. With any
            	// other kinds value, such as "2" for views, only the dictionary is written.
            	String kinds = "1";
            	if(r > -1)
            		kinds = tabledm.getItemValue(r, "kinds") ;
                SqlSelect select = new SqlSelect("sys_column_cn");
                select.column("*");
                select.where("tablename", tablename);
                // The old column rows are read before saveDbmodel overwrites them; synctable needs
                // them to work out what changed.
                DBTableModel oldmodel = execSelect(con,select);
                SqlapiFactory.getDefault().saveDbmodel(con,coldm,"sys_column_cn","sys_column_cn");
                
                SqlServerTableCreater t = new SqlServerTableCreater();
                if(tablename.length()>0 && kinds.equals("1")){
                	try {
                		//当修改表或字段后，表中的数据也要有相应的改表或改字段的操作
						t.synctable(tablename, con, columnmodel,oldmodel);
						// The commit comes after synctable, so the rollback below discards this
						// connection's uncommitted work when the alter fails.
						con.commit();
					} catch (Exception e) {
						e.printStackTrace();
						con.rollback();
						throw e;
					} 
                }
            }
        }
	}
	
	/**
	 * Returns a view's column layout, its definition text and its dictionary columns. A missing or
	 * empty name returns with no response command at all.
	 */
	public void queryviewcolumns(ClientRequest req, ServerResponse resp, TUserinfo userinfo)
	throws Exception
	{
		Map<String,String> viewmap = new HashMap<String,String>();  //视图语句的缓存

		ParamCommand pc = (ParamCommand) req.commandAt(1);
		String tablename = pc.getValue("tablename");
		if(tablename == null || "".equals(tablename)) return;
		
        DataCommand dc = new DataCommand();
		// The 1=0 condition returns no rows but still yields the result's column structure. The
		// name is bracketed because it goes in as an identifier.
		SqlSelect select = new SqlSelect(quoteName(tablename));
		select.column("*");
		select.otherwheres = "1=0";  // 只要列信息
		DBTableModel dm = execSelect(con, select);
        dc.setDbmodel(dm);
        
        PreparedStatement ps = null;
		ResultSet rs = null;
        ParamCommand sc = new ParamCommand();  // 回传sql语句文本
      
		if(viewmap.get(tablename) != null){   //缓存对象
			sc.addParam("text",viewmap.get(tablename));
		}else{
			try {
				// sp_helptext returns the definition as several text rows. They are joined with a
				// space before each piece.
				ps = con.prepareStatement("exec sp_helptext ?");
				ps.setString(1, tablename);
				rs = ps.executeQuery();
			    String value = "";
			    while (rs.next()) {
			    	value += " "+rs.getString("text");
			    }
	            viewmap.put(tablename,value);
	            sc.addParam("text",value);
	            rs.close();
		    } catch 

		     (Exception e) {
		     // If reading the text fails, the error is printed and sc goes out without a "text"
		     // parameter.
		     e.printStackTrace();
		    } finally {
		     if (ps != null)
		      ps.close();
		     if (rs != null)
		      rs.close();
		    }
		}
		
		
		
		select = new SqlSelect("sys_column_cn");
		select.column("*");
		select.where("tablename", tablename);
        dm  = execSelect(con, select);
        DataCommand dcc = new DataCommand();
        dcc.setDbmodel(dm);
        
        // The client reads the response in this order: "+OK", the empty-row layout model, the text
        // parameter, then the dictionary columns.
        resp.addCommand(new StringCommand("+OK"));
        resp.addCommand(dc);
        resp.addCommand(sc);
        resp.addCommand(dcc);
	}
	
	/**
	 * Command 1 gives the table name, command 2 the item name ("other"), and command 3 which
	 * dictionary table the item lives in.
	 */
	public void deletetableorcolumn(ClientRequest req, ServerResponse resp, TUserinfo userinfo)
	throws Exception {
		ParamCommand pc = (ParamCommand) req.commandAt(1);
		String tablename = pc.getValue("tablename");
		pc = (ParamCommand) req.commandAt(2);
		String colName = pc.getValue("other");
		pc = (ParamCommand) req.commandAt(3);
		String table = pc.getValue("table");  

		SqlDelete delete = new SqlDelete();

		// When both values are non-empty, one item is deleted; when both are empty, the whole
		// table is dropped. Any other mix does nothing and adds no response. A null value is not
		// equal to "", so it counts as non-empty here.
		if(!("".equals(table))&&!("".equals(colName))){   //删除列
			todeleteSelect(colName, tablename, delete, table, resp);
		}
		
	
		if("".equals(table)&&"".equals(colName)){   //删除表（表名）
			todeleteTable(tablename, delete, resp);
		}
		
	}
	
	private void todeleteTable(String tablename, SqlDelete delete, ServerResponse resp) 
	throws Exception {

		// Dictionary rows are removed only when dropTable returns true, and each of the five
		// deletes is committed on its own.
		if(dropTable(tablename)){
			
			delete.setTable(new SqlTable("sys_table_cn"));
			delete.where("tablename", tablename);
			SqlapiFactory.getDefault().execDelete(con, delete);
			con.commit();
			
			delete = new SqlDelete();
			delete.setTable(new SqlTable("sys_pk"));
			delete.where("tablename", tablename);
			SqlapiFactory.getDefault().execDelete(con, delete);
			con.commit();
			
			delete = new SqlDelete();
			delete.setTable(new SqlTable("sys_index"));
			delete.where("tablename", tablename);
			SqlapiFactory.getDefault().execDelete(con, delete);
			con.commit();
			
			delete = new SqlDelete();
			delete.setTable(new SqlTable("sys_column_cn"));
			delete.where("tablename", tablename);
			SqlapiFactory.getDefault().execDelete(con, delete);
			con.commit();
			
			
			delete = new SqlDelete();
			delete.setTable(new SqlTable("sys_foreignkey"));
			delete.where("tablename", tablename);
			SqlapiFactory.getDefault().execDelete(con, delete);
	        resp.addCommand(new StringCommand("+OK"));
	        con.commit();
			
		}else{
			// Any false result from dropTable produces this message, whatever the real cause.
			resp.addCommand(new StringCommand("该表中某列被外表引用，无法删除！"));
		}
		
	}
	
	
	/**
	 * Returns true without dropping anything when sysobjects has no object of that name, or when
	 * the lookup itself fails and db stays null. The dictionary cleanup then still runs.
	 */
	private boolean dropTable(String tablename) {
		
		
		SqlSelect select = new SqlSelect("sysobjects");
		select.column("*");
		select.where("name",tablename);
		DBTableModel db = null;
		try {
			db = execSelect(con, select);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if(db != null && db.getRowCount() != 0){
			try {
				String sql = "drop table "+quoteName(tablename);
				// Returns whatever executestmt reports; an exception becomes false.
				return DBUtils.executestmt(con, sql);
			} catch (Exception e) {
				return false;
			}
		}
		
		return true;
	}

	
	
	/**
	 * Sets the target dictionary table and the tablename condition; each helper adds its own item
	 * condition. A table value matching none of the four names does nothing and adds no response.
	 */
	private void todeleteSelect(String other, String tablename, SqlDelete delete,
			String table, ServerResponse resp) throws Exception {
		
		
		delete.setTable(new SqlTable(table));
		delete.where("tablename", tablename);

		if("sys_pk".equals(table))
			{
				toDeletePkTableSelectedRow(other, tablename, delete, resp);
				con.commit();
			}
		
		if("sys_foreignkey".equals(table))
			{
			    toDeleteFkTableSelectedRow(other, tablename, delete, resp);
				con.commit();
			}
		
		if("sys_index".equals(table))
			{
				toDeleteIndexTableSelectedRow(other, tablename, delete, resp);
				con.commit();
			}
		
		if("sys_column_cn".equals(table))
			{
				toDeleteColumnTableSelectedRow(other, tablename, delete, resp);
				con.commit();
			}
		
	}
	
	
	
	/**
	 * 点击删除主键理论上应该删除除约束，但是有外键映射到主键不能删除
	 */
	private void toDeletePkTableSelectedRow(String other, String tablename,
			SqlDelete delete, ServerResponse resp) throws Exception {
		
		// The dictionary row is deleted only after the constraint drop succeeds, so the two stay
		// consistent.
		if(dropPKFromTable(tablename, other)){
			delete.where("pkname", other);
			SqlapiFactory.getDefault().execDelete(con, delete);
            resp.addCommand(new StringCommand("+OK"));
		}else{
			resp.addCommand(new StringCommand("删除未成功！该主键被外键引用！"));
		}
		
	}
	
	/**
	 * 删除主键 约束
	 */
	private boolean dropPKFromTable(String tablename, String other) {
		
		// Any exception from the ALTER gives false, which the caller reports as a foreign-key
		// reference.
		String sql = "alter table " + quoteName(tablename) + " drop constraint " + quoteName(other);
		Statement stmt = null;
		try {
			stmt = con.createStatement();
			stmt.execute(sql);
		} catch (Exception e) {
			return false;
		}finally{
			if(stmt != null){
				try {
					stmt.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		return true;
	}
	
	
	/**
	 * 删除外键
	 */
	private void toDeleteFkTableSelectedRow(String other, String tablename,
			SqlDelete delete, ServerResponse resp) throws Exception {

		// The result of the drop is not checked, and the dictionary row is deleted afterward in
		// every case that returns from the drop.
		dropForeignkeyFromTable(tablename, other);
		delete.where("foreignkeyname", other);
		SqlapiFactory.getDefault().execDelete(con, delete);
        resp.addCommand(new StringCommand("+OK"));
	}
	
	/**
	 * 删除外键约束
	 */
	private boolean dropForeignkeyFromTable(String tablename, String other) {
		String sql = "alter table " + quoteName(tablename) + " drop constraint " + quoteName(other);
		DBUtils.executestmt(con, sql);
		return true;
	}
	
	
	/**
	 * 抛出删除索引行
	 */
	private void toDeleteIndexTableSelectedRow(String other, String tablename,
			SqlDelete delete, ServerResponse resp) throws Exception {
		
		dropIndexFromTable(tablename, other);
		delete.where("indexname", other);
		SqlapiFactory.getDefault().execDelete(con, delete);
        resp.addCommand(new StringCommand("+OK"));
	}
	
	private void dropIndexFromTable(String tablename, String other) {
		// Uses the table.index form of drop index, with both names bracketed.
		String sql = "drop index "+quoteName(tablename)+"."+quoteName(other);    //sqlserver drop index
		DBUtils.executestmt(con, sql);
	}
	
	/**
	 * 抛出删除列
	 */
	private void toDeleteColumnTableSelectedRow(String other, String tablename,
			SqlDelete delete, ServerResponse resp) throws Exception {
		
		// 0 means no dictionary key, foreign key or index lists this column.
		if(deleteCascade(tablename, other)==0){
			// When the ALTER fails, syscolumns is checked on the user table. If the column is not
			// there, for example because it existed only in the dictionary, the dictionary row is
			// deleted anyway.
			if(!dropColFromTable( tablename, other)){
				// 表中仍有该列时不删除字典行
				SqlJoinSelect select = new SqlJoinSelect();
				select.addTable(new SqlTable("syscolumns"));
				select.addTable(new SqlTable("sysobjects"));
				select.columns("syscolumns.name");
				select.whereJoin("syscolumns.id", "sysobjects.id");
				select.where("sysobjects.xtype", "U");
				select.where("sysobjects.name", tablename);
				select.where("syscolumns.name", other);
				if(execSelect(con, select).getRowCount() > 0){
					resp.addCommand(new StringCommand("删除未成功！该列无法从表中删除！"));
					return;
				}
			}
			delete.where("colname", other);
			SqlapiFactory.getDefault().execDelete(con, delete);
	        resp.addCommand(new StringCommand("+OK"));
		} else {
			// 1, 2 and 3 stand for a primary-key, foreign-key and index reference, matching the
			// order in which deleteCascade checks them.
			if(deleteCascade(tablename, other)==1)
				resp.addCommand(new StringCommand("该列被主键引用！"));
			if(deleteCascade(tablename, other)==2)
				resp.addCommand(new StringCommand("该列被外键引用！"));
			if(deleteCascade(tablename, other)==3)
				resp.addCommand(new StringCommand("该列被索引引用！"));
		}
	}
	
	/**
	 * The finally block closes the statement and commits on both success and failure.
	 */
	private boolean dropColFromTable(String tablename, String colName) throws Exception {
		String sql = "alter table " + quoteName(tablename) + " drop column " + quoteName(colName);
		Statement stmt = null;
		try {
			stmt = con.createStatement();
			stmt.execute(sql);
		} catch (Exception e) {
			return false;
		}finally{
			stmt.close();
			con.commit();
		}
		return true;
	
	}

	/**
	 * Checks the primary key, then foreign keys, then indexes, and returns the code of the first
	 * match. Key and index columns are stored comma-separated and matched as whole tokens:
	 * "id,name" splits into ["id","name"], so "name" returns 1, but a token stored as " name"
	 * would not match.
	 */
	private int deleteCascade(String tablename, String other)
	throws Exception {
		SqlSelect sqlselect = new SqlSelect("sys_pk");
		sqlselect.column("cols");
		sqlselect.where("tablename", tablename);
		DBTableModel db = execSelect(con, sqlselect);
		for (int i = 0; i < db.getRowCount(); i++) {
			
			List<String> list = new ArrayList<String>(Arrays.asList(db.getItemValue(i, "cols").split(",")));  
			if (list.contains(other))
				return 1;  //被主键引用过
			
		}
		sqlselect = new SqlSelect("sys_foreignkey");
		sqlselect.column("col");
		sqlselect.where("tablename", tablename);
		db = execSelect(con, sqlselect);
		if (db != null) {
			for (int i = 0; i < db.getRowCount(); i++) {
				// Each foreign-key row names a single column in col, so a plain equality test is
				// enough.
				if (other.equals(db.getItemValue(i, "col")))
					return 2;  //被外键引用过
			}
		}
		sqlselect = new SqlSelect("sys_index");
		sqlselect.column("cols");
		sqlselect.where("tablename",tablename);
		db = execSelect(con, sqlselect);
		if(db!=null){
			for (int i = 0; i < db.getRowCount(); i++) {
				List<String> list = new ArrayList<String>(Arrays.asList(db.getItemValue(i, "cols").split(",")));
				if (list.contains(other))
					return 3;  //被索引引用过
			}
		}
		return 0;
	}

	/**
	 * Rebuilds every dictionary table of kinds "1" from its stored columns, sorted by column_id.
	 * The copyStruct() result is passed as the column model and the sorted rows as the old model.
	 */
	public void createall(ClientRequest req, ServerResponse resp, TUserinfo userinfo)
	throws Exception
	{
		SqlSelect select = new SqlSelect("sys_table_cn");
		select.column("*");
		select.where("kinds", "1");
		DBTableModel dm  = execSelect(con, select);
		SqlServerTableCreater t = new SqlServerTableCreater();
		for(int row = 0; row < dm.getRowCount(); row++){
			String tablename = dm.getItemValue(row,"tablename");
			SqlSelect sel = new SqlSelect("sys_column_cn");
			sel.column("*");
			sel.where("tablename", tablename);
			DBTableModel dbcolumn = execSelect(con, sel);
			dbcolumn.sort("column_id:asc");
			t.synctable(tablename, con, dbcolumn.copyStruct(), dbcolumn);
		}
		// Foreign keys are added only after every table has been synced, so a key that refers to a
		// table later in dm finds it already processed.
		for(int row = 0; row < dm.getRowCount(); row++){
			String tablename = dm.getItemValue(row,"tablename");
			t.addfk(con, tablename);
		}
		resp.addCommand(new StringCommand("+OK"));
	}
	
	/**
	 * 删除视图
	 */
	public void deleteView(ClientRequest req, ServerResponse resp, TUserinfo userinfo)
	throws Exception{
		ParamCommand para = (ParamCommand)req.commandAt(1);
		String tablename = para.getValue("tablename");
		String sql = "delete from sys_table_cn where tablename ='"+escapeSql(tablename)+"'";
		DBUtils.executestmt(con,sql);
		sql = "delete from sys_column_cn where tablename ='"+escapeSql(tablename)+"'";
		DBUtils.executestmt(con,sql);
		resp.addCommand(new StringCommand("+OK"));
		
	}

}
