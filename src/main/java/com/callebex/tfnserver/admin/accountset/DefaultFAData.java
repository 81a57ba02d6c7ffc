/*
 * Seeds two reference tables of an account set from GBK, tab-separated resources: classes into
 * t_fa_class and change types into t_fa_changetype. Each method skips the header line, ignores
 * lines with fewer than four fields, skips codes already stored for the account set, and writes
 * all new rows with one doSave at the end. The resources are found through DefaultGLData, which is
 * used without an import and so sits in this package. As a result, data/ resolves to the same
 * directory the other two loaders read from.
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

public class DefaultFAData
{
	public void genClass(Connection con,String accountsetid) throws Exception
	{
		// classid is filled from t_fa_class_seq on save.
		DBTableModel dbmodel=createClassDbmodel();
		InputStream in=DefaultGLData.class.getResourceAsStream("data/gdzcclass.txt");
		BufferedReader rd=new BufferedReader(new InputStreamReader(in,"GBK"));
		
		String line=rd.readLine();
		while((line=rd.readLine()) !=null)
		{
			String ss[]=line.split("	");
			// The four fields are classcode, classname, remainrate and coderule, and any further
			// fields are ignored.
			if(ss==null||ss.length<4)
				continue;

			String classcode=ss[0];
			String classname=ss[1];
			String remainrate=ss[2];
			String coderule=ss[3];
			
			SqlSelect select = new SqlSelect("t_fa_class");
			select.addSelectcolumn("*");
			select.where("accountsetid", accountsetid);
			select.where("classcode", classcode);
			DBTableModel dm = SqlExecHelper.doSelect(con, select);	
		
			// The check reads only the database, not rows appended earlier in this loop.
			if (dm != null && dm.getRowCount() > 0)
				continue;
			
			int row=dbmodel.getRowCount();
			dbmodel.appendRow();
			dbmodel.setItemValue(row,"classcode",classcode);
			dbmodel.setItemValue(row,"classname",classname);
			dbmodel.setItemValue(row,"remainrate",remainrate);
			dbmodel.setItemValue(row,"coderule",coderule);
			dbmodel.setItemValue(row,"accountsetid",accountsetid);
			
			// Every new class row gets the fixed depremethodid 10; it is not read from the file.
			dbmodel.setItemValue(row,"depremethodid","10");
			
		}
		rd.close();
		if(in!=null)
			in.close();			
		
		SqlExecHelper.doSave(con,dbmodel,"t_fa_class",null);
	}
	
	public void genChangetype(Connection con,String accountsetid) throws Exception
	{
		DBTableModel dbmodel=createChangetypeDbmodel();
		InputStream in=DefaultGLData.class.getResourceAsStream("data/changetype.txt");
		BufferedReader rd=new BufferedReader(new InputStreamReader(in,"GBK"));
		
		String line=rd.readLine();
		while((line=rd.readLine()) !=null)
		{
			String ss[]=line.split("	");
			// The four fields are changetypecode, changetypename, isleaf and typeflag.
			if(ss==null||ss.length<4)
				continue;

			String changetypecode=ss[0];
			String changetypename=ss[1];
			String isleaf=ss[2];
			String typeflag=ss[3];
			
			SqlSelect select = new SqlSelect("t_fa_changetype");
			select.addSelectcolumn("*");
			select.where("accountsetid", accountsetid);
			select.where("changetypecode", changetypecode);
			DBTableModel dm = SqlExecHelper.doSelect(con, select);	
		
			if (dm != null && dm.getRowCount() > 0)
				continue;
			
			int row=dbmodel.getRowCount();
			dbmodel.appendRow();
			dbmodel.setItemValue(row,"changetypecode",changetypecode);
			dbmodel.setItemValue(row,"changetypename",changetypename);
			dbmodel.setItemValue(row,"isleaf",isleaf);
			dbmodel.setItemValue(row,"typeflag",typeflag);
			dbmodel.setItemValue(row,"accountsetid",accountsetid);
		}
		rd.close();
		if(in!=null)
			in.close();	
		
		// One save writes all change types collected from the file.
		SqlExecHelper.doSave(con,dbmodel,"t_fa_changetype",null);
	}
	
	private DBTableModel createClassDbmodel()
	{
		Vector<DBColumnDisplayInfo> cols = new Vector<DBColumnDisplayInfo>();

		DBColumnDisplayInfo col = new DBColumnDisplayInfo("classid", "number");
		col.setIspk(true);
		col.setSeqname("t_fa_class_seq");
		cols.add(col);

		col = new DBColumnDisplayInfo("classcode", "varchar");
		cols.add(col);
		
		col = new DBColumnDisplayInfo("classname", "varchar");
		cols.add(col);
		
		col = new DBColumnDisplayInfo("remainrate", "number");
		cols.add(col);
		
		col = new DBColumnDisplayInfo("coderule", "varchar");
		cols.add(col);		
		
		col = new DBColumnDisplayInfo("depremethodid", "number");
		cols.add(col);
		
		col = new DBColumnDisplayInfo("accountsetid", "number");
		cols.add(col);
		return new DBTableModel(cols);
	}
	
	private DBTableModel createChangetypeDbmodel()
	{
		Vector<DBColumnDisplayInfo> cols = new Vector<DBColumnDisplayInfo>();

		DBColumnDisplayInfo col = new DBColumnDisplayInfo("changetypeid", "number");
		col.setIspk(true);
		col.setSeqname("t_fa_changetype_seq");
		cols.add(col);

		col = new DBColumnDisplayInfo("changetypecode", "varchar");
		cols.add(col);
		
		col = new DBColumnDisplayInfo("changetypename", "varchar");
		cols.add(col);
		
		col = new DBColumnDisplayInfo("isleaf", "number");
		cols.add(col);
		
		col = new DBColumnDisplayInfo("typeflag", "number");
		cols.add(col);		
		
		col = new DBColumnDisplayInfo("accountsetid", "number");
		cols.add(col);
		return new DBTableModel(cols);
	}
}
