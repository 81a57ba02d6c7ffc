/*
 * Handles the smart command that seeds the data dictionary for one table. It reads the table name
 * from row 0 of the request's data model and refuses if sys_table_cn already has a row for that
 * name. Otherwise it reads the database's own catalog and writes one sys_table_cn row plus one
 * sys_column_cn row per column. The catalog query and the type handling depend on
 * SqlapiFactory.defaultdb, with separate branches for oracle and sqlserver. Each dictionary row
 * gets its seqid from SequenceService just before its insert, and the reply is +OK once every row
 * is written.
 */
package com.callebex.dbmanager.server.smart;

import com.callebex.np.auth.TUserinfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.smartserver.processor.SmartBaseProcessor;
import com.callebex.sqlserver.sqlapi.SqlInsert;
import com.callebex.sqlserver.sqlapi.SqlInsertColumnvalue;
import com.callebex.sqlserver.sqlapi.SqlJoinSelect;
import com.callebex.sqlserver.sqlapi.SqlSelect;
import com.callebex.sqlserver.sqlapi.SqlTable;
import com.callebex.sqlserver.sqlapi.SqlWheresubcond;
import com.callebex.sqlserver.sqlapi.SqlapiFactory;
import com.callebex.sqlserver.sqlhelper.SqlExecHelper;
import com.callebex.tpexp.tpserver.server.SequenceService;

import java.sql.Connection;

public class CopyRecordInfoDbprocess extends SmartBaseProcessor {

	protected String getSmartCommand() {
		return "DBM:复制表或视图记录";
	}

	protected void onProcess(Connection con, TUserinfo userinfo,
			ClientRequest req, ServerResponse resp) throws Exception {
		// The data model is read from command slot 1, and only the tablename of row 0 is used.
		DataCommand dc = (DataCommand) req.commandAt(1);
		DBTableModel dm = dc.getDbmodel();
		String tablename = dm.getItemValue(0, "tablename");
		SqlSelect select = new SqlSelect("sys_table_cn");
		select.addSelectcolumn("*");
		select.where("tablename", tablename);
		DBTableModel tabdm = SqlExecHelper.doSelect(con, select);
		// An existing dictionary row aborts the request with an exception, so the same name is
		// never seeded twice; a null or empty result falls through to generation.
		if(tabdm != null && tabdm.getRowCount()>0){
			throw new Exception("数据字典中表已经存在，不能生成记录！");
		}else{
			genDictRecord(con,tabdm,tablename);	
		}
		// +OK is added only after genDictRecord returns without throwing.
		resp.addCommand(new StringCommand("+OK"));
	}

	/**
	 * 根据数据库系统表生成数据字典中的表及字段记录
	 */
	private void genDictRecord(Connection con, DBTableModel dm, String tablename) throws Exception {
		// Branches on the configured default database; for any other value neither branch runs, no
		// rows are written and the method returns normally.
		String db = SqlapiFactory.defaultdb;
		if (db.equals("oracle")) {
			SqlSelect select = new SqlSelect("user_tab_cols");
			select.addSelectcolumn("*");
			// Oracle stores unquoted identifiers in upper case, so the name is upper-cased to
			// match user_tab_cols.TABLE_NAME.
			select.where("TABLE_NAME",tablename.toUpperCase());
			DBTableModel dbmodel = SqlExecHelper.doSelect(con, select);
			// No catalog rows means the table is not in the current schema, and this is reported
			// before any dictionary row is written.
			if (dbmodel != null && dbmodel.getRowCount() != 0) {
				String column_name="";
				String data_type="";
				String data_precision="";
				String data_scale="";
				// The table row is inserted first; the loop then adds one column row per catalog
				// row, and each takes its own sequence value.
				String seqid = SequenceService.getSequence(con,
						"SYS_TABLE_CN_SEQ", "SYS_TABLE_CN", "seqid");
				SqlInsert insert = new SqlInsert();
				insert.table = new SqlTable("sys_table_cn");
				insert.addColumnvalue(new SqlInsertColumnvalue("seqid",seqid,3));
				insert.addColumnvalue(new SqlInsertColumnvalue("tablename",tablename,1));
				SqlapiFactory.getDefault().execInsert(con, insert);
				for (int row = 0; row < dbmodel.getRowCount(); row++) {
					String colseqid = SequenceService.getSequence(con,
							"SYS_COLUMN_CN_SEQ", "SYS_COLUMN_CN", "seqid");
					column_name= dbmodel.getItemValue(row, "column_name");
					data_type= dbmodel.getItemValue(row, "data_type");
					data_precision= dbmodel.getItemValue(row, "data_precision");
					// For example, a VARCHAR2(50) column has an empty data_precision and a
					// data_length of 50, so data_size becomes 50, while NUMBER(10,2) keeps
					// data_size 10 and data_scale 2.
					if(data_precision.length() == 0){// 字符、日期等类型没有精度，取长度
						data_precision= dbmodel.getItemValue(row, "data_length");
					}
					data_scale= dbmodel.getItemValue(row, "data_scale");
					SqlInsert dinsert = new SqlInsert();
					dinsert.table = new SqlTable("sys_column_cn");
					dinsert.addColumnvalue(new SqlInsertColumnvalue("seqid",colseqid,3));
					dinsert.addColumnvalue(new SqlInsertColumnvalue("tablename",tablename,1));
					dinsert.addColumnvalue(new SqlInsertColumnvalue("colname",column_name,1));
					dinsert.addColumnvalue(new SqlInsertColumnvalue("data_type",data_type,1));
					dinsert.addColumnvalue(new SqlInsertColumnvalue("data_size",data_precision,0));
					dinsert.addColumnvalue(new SqlInsertColumnvalue("data_scale",data_scale,0));
					SqlapiFactory.getDefault().execInsert(con, dinsert);
				}	
			}else{
				throw new Exception("系统表中没有找到相关信息");
			}			
		} else if (db.equals("sqlserver")) {
			// On SQL Server the table is looked up in sys.tables by name to get its object_id,
			// which keys its rows in sys.columns.
			SqlSelect select = new SqlSelect("sys.tables");
			select.addSelectcolumn("*");
			select.where("name",tablename);
			DBTableModel dbmodel = SqlExecHelper.doSelect(con, select);
			if (dbmodel != null && dbmodel.getRowCount() != 0) {
				String object_id = dbmodel.getItemValue(0, "object_id");
				SqlJoinSelect joinselect = new SqlJoinSelect();
				joinselect.addTable(new SqlTable("sys.columns a"));
				joinselect.addTable(new SqlTable("sys.types b"));
				// name1 aliases the type name so it does not clash with the column's own name
				// column in the result.
				joinselect.addSelectcolumn("a.name,b.name name1,a.precision,a.scale,a.max_length");
				joinselect.where.addSubcond(new SqlWheresubcond("a.object_id", "= ",object_id,0));
				joinselect.whereJoin("a.user_type_id","b.user_type_id",true);				
				DBTableModel olddm = SqlExecHelper.doSelect(con, joinselect);
				// A table found in sys.tables but with no column rows raises its own error,
				// separate from the one for a missing table.
				if(olddm != null && olddm.getRowCount() != 0){
					String column_name="";
					String data_type="";
					String data_precision="";
					String data_scale="";
					String seqid = SequenceService.getSequence(con,
							"SYS_TABLE_CN_SEQ", "SYS_TABLE_CN", "seqid");
					SqlInsert insert = new SqlInsert();
					insert.table = new SqlTable("sys_table_cn");
					insert.columnvalue("seqid",seqid,3);
					insert.columnvalue("tablename",tablename,1);
					SqlapiFactory.getDefault().execInsert(con, insert);
					for (int row = 0; row < olddm.getRowCount(); row++) {
						String colseqid = SequenceService.getSequence(con,
								"SYS_COLUMN_CN_SEQ", "SYS_COLUMN_CN", "seqid");
						column_name= olddm.getItemValue(row, "name");
						data_type= olddm.getItemValue(row, "name1");
						// SQL Server 类型映射为 Oracle 类型
						if(data_type.equals("decimal")){
							data_type="NUMBER";
						}else if(data_type.equals("datetime")){
							data_type="DATE";
						}else if(data_type.equals("varchar")){
							data_type="VARCHAR2";
						}			
						data_precision= olddm.getItemValue(row, "precision");
						// For example, varchar(50) reports precision 0 and max_length 50, so
						// data_size is 50, while decimal(18,2) keeps precision 18 and scale 2.
						if(data_precision.equals("0")){// 字符类型的精度为0，取长度
							data_precision= olddm.getItemValue(row, "max_length");
						}
						data_scale= olddm.getItemValue(row, "scale");
						SqlInsert dinsert = new SqlInsert();
						dinsert.table = new SqlTable("sys_column_cn");
						dinsert.addColumnvalue(new SqlInsertColumnvalue("seqid",colseqid,3));
						dinsert.addColumnvalue(new SqlInsertColumnvalue("tablename",tablename,1));
						dinsert.addColumnvalue(new SqlInsertColumnvalue("colname",column_name,1));
						dinsert.addColumnvalue(new SqlInsertColumnvalue("data_type",data_type,1));
						dinsert.addColumnvalue(new SqlInsertColumnvalue("data_size",data_precision,0));
						dinsert.addColumnvalue(new SqlInsertColumnvalue("data_scale",data_scale,0));
						SqlapiFactory.getDefault().execInsert(con, dinsert);
					}
				}else{
					throw new Exception("系统表中没有找到对应表的字段信息！");
				}	
				
			}else{
				throw new Exception("系统表中没有找到相关信息");
			}
		}		
	}
}
