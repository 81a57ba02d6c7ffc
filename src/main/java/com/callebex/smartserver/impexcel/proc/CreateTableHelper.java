/*
 * Builds a per-operator staging table for uploaded Excel rows. It has one text column per Excel
 * title in the plan model, plus an import flag, a check message, the Excel row number and a pkid
 * primary key. onCreateTemplateTable turns a false result from the private builder into an
 * exception. checkColumnName vets every title before it is spliced into the DDL.
 */
package com.callebex.smartserver.impexcel.proc;

import com.callebex.np.gui.control.DBTableModel;
import com.callebex.sqlserver.sqlapi.SqlapiFactory;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Category;

public class CreateTableHelper {
	static Category logger = Category.getInstance(CreateTableHelper.class);

	public CreateTableHelper() {
	}
	public void onCreateTemplateTable(Connection con,DBTableModel dbmodel,String operatorid) throws Exception{
		boolean issuccess = onCreateTable(con,operatorid,dbmodel);
		if(!issuccess) throw new Exception("创建EXCEL临时表失败！");
	}
	/**
	 * Drops any old table of the same name first, then creates the table and adds the primary key.
	 * A failure in the create or alter step rolls the connection back and returns false.
	 */
	private boolean onCreateTable(Connection con,String operatorid,DBTableModel plandtldm) throws Exception {
		String createtablename = "t_sys_excel_template_" + operatorid;
		String sql = null;
		String colname =null;
		// Only Oracle gets varchar2/number types. Every other database gets varchar/decimal and an
		// IDENTITY pkid, so the database numbers new rows there.
		if(SqlapiFactory.defaultdb.equals("oracle")){
			sql = "create table " + createtablename + " (  导入标记 varchar2(20),校验信息 varchar2(800),EXCEL行号 number(10),";
			for(int row = 0;row<plandtldm.getRowCount();row ++){
				colname = checkColumnName(plandtldm.getItemValue(row,"exceltitle"));
				sql = sql + colname + " varchar2(400),";
			}
			sql = sql + " pkid number(10) not null )";
		}else {
			sql = "create table " + createtablename + " ( 导入标记 varchar(20),校验信息 varchar(800),EXCEL行号 decimal(10,0),";
			for(int row = 0;row<plandtldm.getRowCount();row ++){
				colname = checkColumnName(plandtldm.getItemValue(row,"exceltitle"));
				sql = sql + colname + " varchar(400),";
			}
			sql = sql + " pkid decimal(10,0) IDENTITY(1,1) not null )";
		}
		String sql_pk = "alter table " + createtablename + " add constraint " + createtablename + "_PK primary key (PKID)";
		Statement stmt = null;
		 try{
			 logger.debug("excel create table ：" + sql);
			 stmt = con.createStatement();
			 try{
				 // When the table does not exist yet, this drop fails; the error is only logged,
				 // so a first import still creates the table.
				 stmt.execute("drop table " + createtablename);
			 }catch(SQLException e){
				 logger.error(e);
			 }
			 stmt.execute(sql);
			 stmt.execute(sql_pk);
		 }catch(Exception e){
			  con.rollback();
			  e.printStackTrace();
			  return false;
		 }finally{
			 if(stmt!=null)	stmt.close();
		 }
		 return true;
	 }

	/**
	 * Letters in any script, digits and _ $ # @ pass. A title such as 订单号 is kept, while 单价(元) or
	 * a title with a space throws.
	 */
	private static String checkColumnName(String colname) throws Exception {
		if (colname == null || colname.length() == 0) {
			throw new Exception("EXCEL列标题不能为空！");
		}
		for (int i = 0; i < colname.length(); i++) {
			char c = colname.charAt(i);
			if (!(Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '#' || c == '@')) {
				throw new Exception("EXCEL列标题不合法：" + colname);
			}
		}
		return colname;
	}

}
