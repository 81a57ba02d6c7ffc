/*
 * Loads default extension types and items for an account set from GBK, tab-separated resources
 * under data/. genExtenType inserts missing type rows into t_sys_exttype. genExtitem then looks up
 * the typeid for each of six type codes and inserts that type's item lines into t_sys_ext, also
 * copying settle items into t_sys_ext_settle. genExtitem depends on the type rows already being
 * saved, because a code with no type row is skipped entirely. Rows whose code already exists for
 * the account set are skipped, so reruns add only what is missing.
 */
package com.callebex.tfnserver.admin.accountset;

import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.sqlserver.sqlapi.SqlSelect;
import com.callebex.sqlserver.sqlapi.SqlWheresubcond;
import com.callebex.sqlserver.sqlhelper.SqlExecHelper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.util.Vector;

public class DefaultExtData
{
	public void genExtenType(Connection con,String accountsetid) throws Exception
	{
		DBTableModel masterdbmodel=createTypeDbmodel();
		InputStream in=DefaultExtData.class.getResourceAsStream("data/exttype.txt");
		BufferedReader rd=new BufferedReader(new InputStreamReader(in,"GBK"));
		
		// The first line is a header and is discarded.
		String line=rd.readLine();
		while((line=rd.readLine()) !=null)
		{
			String ss[]=line.split("	");
			// Lines with fewer than two fields are ignored, for example a blank line, which splits
			// to one empty string.
			if(ss==null||ss.length<2)
				continue;

			String typename=ss[0];
			String typecode=ss[1];
			
			SqlSelect select = new SqlSelect("t_sys_exttype");
			select.addSelectcolumn("*");
			select.where("accountsetid", accountsetid);
			select.where("typecode", typecode);
			DBTableModel checkdm = SqlExecHelper.doSelect(con, select);	
		
			// Only the database is consulted, not rows appended earlier in this call.
			if (checkdm != null && checkdm.getRowCount() > 0)
				continue;
			
			int row=masterdbmodel.getRowCount();
			masterdbmodel.appendRow();
			masterdbmodel.setItemValue(row,"typename",typename);
			masterdbmodel.setItemValue(row,"typecode" ,typecode);
			// Every type row inserted here gets initflag 1.
			masterdbmodel.setItemValue(row,"initflag","1");
			masterdbmodel.setItemValue(row,"accountsetid",accountsetid);
			
			// Only EXT_SETTLE gets the page, component, table and view values; other types leave
			// those four columns unset.
			if(typecode.equals("EXT_SETTLE"))
			{
				masterdbmodel.setItemValue(row,"extpage","系统管理.结算方式");
				masterdbmodel.setItemValue(row,"extcomp","系统管理.结算方式_tree");
				masterdbmodel.setItemValue(row,"exttable","T_SYS_EXT_SETTLE");
				masterdbmodel.setItemValue(row,"extview","T_SYS_EXT_SETTLE_V");
			}
		}
		rd.close();
		if(in!=null)
			in.close();		
		
		SqlExecHelper.doSave(con,masterdbmodel,"t_sys_exttype",null);
	}
	
	//提取出6种辅助类别的辅助项目
	public void genExtitem(Connection con,String accountsetid) throws Exception
	{
		// The two arrays are paired by index, so code i is loaded from file i, and they must keep
		// the same length and order.
		String[] codecols=new String[]{"EXT_CUSTOM","EXT_SUPPLY","EXT_GOODS","EXT_PROJECT","EXT_AREA","EXT_SETTLE"};
		String[] pathcols=new String[]{"extcustom.txt","extsupply.txt","extgoods.txt","extproject.txt","extarea.txt","extsettle.txt"};
		
		for(int i=0;i<codecols.length;i++)
		{
			String typeid=getTypeid(con,accountsetid,codecols[i]);
			// getTypeid returns an empty string when the type row is missing, so that type's file
			// is never opened.
			if(typeid==null||typeid.length()==0)
				continue;
			
			// A fresh model per type means each save writes only that type's new items.
			DBTableModel dbmodel=createExtDbmodel();
			InputStream in=DefaultExtData.class.getResourceAsStream("data/"+pathcols[i]);
			BufferedReader rd=new BufferedReader(new InputStreamReader(in,"GBK"));
			
			String line=rd.readLine();
			while((line=rd.readLine()) !=null)
			{
				String ss[]=line.split("	");
				// Each item line needs at least extcode, extname and isleaf.
				if(ss==null||ss.length<3)
					continue;

				String extcode=ss[0];
				String extname=ss[1];
				String isleaf =ss[2];
				
				SqlSelect select = new SqlSelect("t_sys_ext");
				select.addSelectcolumn("*");
				select.where("accountsetid", accountsetid);
				select.where("extcode", extcode);
				DBTableModel checkdm = SqlExecHelper.doSelect(con, select);	
			
				if (checkdm != null && checkdm.getRowCount() > 0)
					continue;
				
				// An item is also skipped when its code is already in t_sys_ext_settle, even if
				// t_sys_ext lacks it.
				select = new SqlSelect("t_sys_ext_settle");
				select.addSelectcolumn("*");
				select.where("accountsetid", accountsetid);
				select.where("extcode", extcode);
				DBTableModel settledm = SqlExecHelper.doSelect(con, select);	
			
				if (settledm != null && settledm.getRowCount() > 0)
					continue;				
				
				int row=dbmodel.getRowCount();
				dbmodel.appendRow();
				dbmodel.setItemValue(row,"extcode",extcode);
				dbmodel.setItemValue(row,"extname",extname);
				dbmodel.setItemValue(row,"isleaf",isleaf);
				dbmodel.setItemValue(row,"typeid",typeid);
				dbmodel.setItemValue(row,"accountsetid",accountsetid);
			}
			rd.close();
			if(in!=null)
				in.close();		
			
			SqlExecHelper.doSave(con,dbmodel,"t_sys_ext",null);
			// For the settle type, the rows just saved to t_sys_ext are each set to status 1 and
			// then saved a second time into t_sys_ext_settle.
			if(codecols[i].equals("EXT_SETTLE"))
			{
				for(int k=0;k<dbmodel.getRowCount();k++)
					dbmodel.setdbStatus(k,1);
				SqlExecHelper.doSave(con,dbmodel,"t_sys_ext_settle",null);
			}
		}
	}
	
	private String getTypeid(Connection con,String accountsetid,String typecode) throws Exception
	{
		SqlSelect select=new SqlSelect("t_sys_exttype");
		select.addSelectcolumn("*");

		// The result row's typeid is the value genExtitem stores on each item of that type.
		select.where.addSubcond(new SqlWheresubcond("accountsetid", "=", accountsetid, 0));
		select.where.addSubcond(new SqlWheresubcond("typecode", "=", typecode, 1));		
		
		DBTableModel dm = SqlExecHelper.doSelect(con, select);	
		if(dm==null||dm.getRowCount()==0)
			return "";
		return dm.getItemValue(0,"typeid");
	}		
	
	
	private DBTableModel createTypeDbmodel()
	{
		Vector<DBColumnDisplayInfo> cols = new Vector<DBColumnDisplayInfo>();

		DBColumnDisplayInfo col = new DBColumnDisplayInfo("typeid", "number");
		col.setIspk(true);
		col.setSeqname("t_sys_exttype_seq");
		cols.add(col);

		col = new DBColumnDisplayInfo("typename", "varchar");
		cols.add(col);
		
		col = new DBColumnDisplayInfo("typecode", "varchar");
		cols.add(col);
		
		col = new DBColumnDisplayInfo("initflag", "number");
		cols.add(col);
		
		col = new DBColumnDisplayInfo("accountsetid", "number");
		cols.add(col);
		
		String[] extcols=new String[]{
				"extpage","extcomp","exttable","extview"
		};
		for(int i=0;i<extcols.length;i++)
		{
			col = new DBColumnDisplayInfo(extcols[i], "varchar");
			cols.add(col);			
		}
		
		return new DBTableModel(cols);
	}
	
	private DBTableModel createExtDbmodel()
	{
		Vector<DBColumnDisplayInfo> cols = new Vector<DBColumnDisplayInfo>();

		DBColumnDisplayInfo col = new DBColumnDisplayInfo("extid", "number");
		col.setIspk(true);
		col.setSeqname("t_sys_ext_seq");
		cols.add(col);

		col = new DBColumnDisplayInfo("extcode", "varchar");
		cols.add(col);
		
		col = new DBColumnDisplayInfo("extname", "varchar");
		cols.add(col);
		
		col = new DBColumnDisplayInfo("isleaf", "number");
		cols.add(col);
		
		col = new DBColumnDisplayInfo("typeid", "number");
		cols.add(col);
		
		col = new DBColumnDisplayInfo("accountsetid", "number");
		cols.add(col);
		
		return new DBTableModel(cols);
	}
}
