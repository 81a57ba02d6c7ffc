/*
 * Reads the database server's current date as yyyy-mm-dd text, picking the SQL by
 * SqlapiFactory.defaultdb. It returns "" instead of throwing when the type is unrecognised, the
 * query fails or no row comes back.
 */
package com.callebex.tfnserver.common;

import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.util.SelectHelper;
import com.callebex.sqlserver.sqlapi.SqlapiFactory;

import java.sql.Connection;

import org.apache.log4j.Category;

public class DbGetServerDate {
	static Category logger = Category.getInstance(DbGetServerDate.class);
	public static String GetDbServerdate(Connection con)
	{
		String sql="";
		DBTableModel datedm =null;
		// Both branches alias the value as serverdate, which is the column read below; style 23 of
		// CONVERT also yields yyyy-mm-dd.
		if(SqlapiFactory.defaultdb.equals("oracle"))
		{
			sql=" select to_char(sysdate,'yyyy-mm-dd') serverdate from dual " ;
		}
		else if(SqlapiFactory.defaultdb.equals("sqlserver"))
		{
			sql=" select CONVERT(varchar(100), GETDATE(), 23) serverdate ";
		}
		else
		{
			logger.error("不识别的数据库类型");
			return "";
		}
		SelectHelper sh = new SelectHelper(sql);
		try {
			// A failure only logs its message and leaves datedm null, which leads to the
			// empty-string return.
			datedm = sh.executeSelect(con, 0,1);
		}catch (Exception e) {
			logger.error(e.getMessage());
		}
		if(datedm != null && datedm.getRowCount()!=0){
			return datedm.getItemValue(0, "serverdate");
		}else{
			return "";
		}
	
	}
	
	public static void main(String[] args) {
	}
	
}
