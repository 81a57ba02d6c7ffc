/*
 * Seeds an account set with two default aging cases, one in t_gl_aging_case and one in
 * t_ss_aging_case, each found or created by a fixed case name. It then fills their scheme tables
 * from the bundled tab-separated resource data/case.txt. genCase saves any missing case row first,
 * then re-reads both cases to get the caseid the sequence assigned, and only then builds scheme
 * rows that point at those ids. All writes go through SqlExecHelper.doSave on the caller's
 * connection, which is never committed or closed here.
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

public class DefaultCaseData
{
	public void genCase(Connection con,String accountsetid) throws Exception
	{
		// Case models take their caseid key from the named sequence when saved, and scheme models
		// take their seqid the same way.
		DBTableModel glcasedm=createCaseDbmodel("t_gl_aging_case_seq");
		DBTableModel busicasedm=createCaseDbmodel("t_ss_aging_case_seq");
		DBTableModel glcasedtldm=createCaseDtlDbmodel("t_gl_aging_scheme_seq");
		DBTableModel busicasedtldm=createCaseDtlDbmodel("t_ss_aging_scheme_seq");
		
		// Looking the case up by account set and name before inserting keeps repeated calls from
		// adding a second default case.
		DBTableModel dm=getDbmodel(con,"t_gl_aging_case",accountsetid,"财务缺省账龄方案");		
		if(dm==null||dm.getRowCount()==0)
		{
			int row=glcasedm.getRowCount();
			glcasedm.appendRow();
			glcasedm.setItemValue(row,"casename","财务缺省账龄方案");
			glcasedm.setItemValue(row,"isdefault","1");
			glcasedm.setItemValue(row,"accountsetid",accountsetid);
			// The case must be saved here, before the lookups below, because the scheme rows need
			// its generated caseid.
			SqlExecHelper.doSave(con,glcasedm,"t_gl_aging_case",null);
		}
		
		dm=getDbmodel(con,"t_ss_aging_case",accountsetid,"业务缺省账龄方案");		
		if(dm==null||dm.getRowCount()==0)
		{
			int row=busicasedm.getRowCount();
			busicasedm.appendRow();
			busicasedm.setItemValue(row,"casename","业务缺省账龄方案");
			busicasedm.setItemValue(row,"isdefault","1");
			busicasedm.setItemValue(row,"accountsetid",accountsetid);
			SqlExecHelper.doSave(con,busicasedm,"t_ss_aging_case",null);
		}
		
		// The path is relative, so it resolves in this class's package, and the text is decoded as
		// GBK.
		InputStream in=DefaultCaseData.class.getResourceAsStream("data/case.txt");
		BufferedReader rd=new BufferedReader(new InputStreamReader(in,"GBK"));
		
		// The first line is read and dropped as a header.
		String line=rd.readLine();
		
		dm=getDbmodel(con,"t_gl_aging_case",accountsetid,"财务缺省账龄方案");
		// Row 0 is taken as the case, which depends on the case row existing by now.
		String glcaseid=dm.getItemValue(0,"caseid");
		
		dm=getDbmodel(con,"t_ss_aging_case",accountsetid,"业务缺省账龄方案");
		String busicaseid=dm.getItemValue(0,"caseid");
				
		while((line=rd.readLine()) !=null)
		{
			// Fields are tab-separated: commodityid, periodnum, periodtype, memo, startnum and an
			// optional endnum. String.split drops trailing empty fields, so a line with five
			// values followed by a tab yields 5 elements, and endnum stays empty.
			String ss[]=line.split("	");
			if(ss==null)
				continue;

			String commodityid=ss[0];
			String periodnum=ss[1];
			String periodtype=ss[2];
			String memo=ss[3];
			String startnum=ss[4];
			String endnum="";

			if(ss.length>=6)
				endnum=ss[5];
			
			// These queries read the database, while the scheme models are saved only after the
			// loop, so rows appended in this loop never change their answer.
			SqlSelect select = new SqlSelect("t_gl_aging_scheme");
			select.addSelectcolumn("*");
			select.where("accountsetid", accountsetid);
			select.where("caseid", glcaseid);
			DBTableModel gldm = SqlExecHelper.doSelect(con, select);	
			
			select = new SqlSelect("t_ss_aging_scheme");
			select.addSelectcolumn("*");
			select.where("accountsetid", accountsetid);
			select.where("caseid", busicaseid);
			DBTableModel busidm = SqlExecHelper.doSelect(con, select);	
			
			// Once both tables already hold rows for their case, the rest of the file is left
			// unread; if only one does, lines keep being added for the other alone.
			if (gldm != null && gldm.getRowCount() > 0 && busidm!=null&&busidm.getRowCount()>0)
				break;
			
			if(gldm==null||gldm.getRowCount()==0)
			{
				int row=glcasedtldm.getRowCount();
				glcasedtldm.appendRow();
				glcasedtldm.setItemValue(row,"commodityid",commodityid);
				glcasedtldm.setItemValue(row,"periodnum",periodnum);
				glcasedtldm.setItemValue(row,"periodtype",periodtype);
				glcasedtldm.setItemValue(row,"memo",memo);
				glcasedtldm.setItemValue(row,"startnum",startnum);
				glcasedtldm.setItemValue(row,"endnum",endnum);
				glcasedtldm.setItemValue(row,"accountsetid",accountsetid);
				glcasedtldm.setItemValue(row,"caseid",glcaseid);			
			}
			
			if(busidm==null||busidm.getRowCount()==0)
			{
				int row=busicasedtldm.getRowCount();
				busicasedtldm.appendRow();
				busicasedtldm.setItemValue(row,"commodityid",commodityid);
				busicasedtldm.setItemValue(row,"periodnum",periodnum);
				busicasedtldm.setItemValue(row,"periodtype",periodtype);
				busicasedtldm.setItemValue(row,"memo",memo);
				busicasedtldm.setItemValue(row,"startnum",startnum);
				busicasedtldm.setItemValue(row,"endnum",endnum);
				busicasedtldm.setItemValue(row,"accountsetid",accountsetid);
				busicasedtldm.setItemValue(row,"caseid",busicaseid);
			}				
		}		
		rd.close();
		if(in!=null)
			in.close();		
		
		// Both scheme models are saved once, after the whole file has been read, GL first and then
		// SS.
		SqlExecHelper.doSave(con,glcasedtldm,"t_gl_aging_scheme",null);
		SqlExecHelper.doSave(con,busicasedtldm,"t_ss_aging_scheme",null);
	}
		
	private DBTableModel createCaseDbmodel(String seqname)
	{
		Vector<DBColumnDisplayInfo> cols = new Vector<DBColumnDisplayInfo>();

		DBColumnDisplayInfo col = new DBColumnDisplayInfo("caseid", "number");
		col.setIspk(true);
		col.setSeqname(seqname);
		cols.add(col);

		col = new DBColumnDisplayInfo("isdefault", "number");
		cols.add(col);
		
		col = new DBColumnDisplayInfo("casename", "varchar");
		cols.add(col);
	
		col = new DBColumnDisplayInfo("accountsetid", "number");
		cols.add(col);
		return new DBTableModel(cols);		
	}
	
	private DBTableModel createCaseDtlDbmodel(String seqname)
	{
		Vector<DBColumnDisplayInfo> cols = new Vector<DBColumnDisplayInfo>();

		DBColumnDisplayInfo col = new DBColumnDisplayInfo("seqid", "number");
		col.setIspk(true);
		col.setSeqname(seqname);
		cols.add(col);

		col = new DBColumnDisplayInfo("commodityid", "number");
		cols.add(col);
		
		col = new DBColumnDisplayInfo("periodtype", "number");
		cols.add(col);
		
		col = new DBColumnDisplayInfo("periodnum", "varchar");
		cols.add(col);
		
		col = new DBColumnDisplayInfo("memo", "varchar");
		cols.add(col);
		
		col = new DBColumnDisplayInfo("startnum", "number");
		cols.add(col);		
		
		col = new DBColumnDisplayInfo("endnum", "number");
		cols.add(col);		
		
		col = new DBColumnDisplayInfo("accountsetid", "number");
		cols.add(col);
		
		col = new DBColumnDisplayInfo("caseid", "number");
		cols.add(col);
		
		return new DBTableModel(cols);		
	}
	
	/**
	 * Matches on both account set and case name; callers treat a null result or zero rows as
	 * absent.
	 */
	private DBTableModel getDbmodel(Connection con,String tablename,String accountsetid,String casename) throws Exception
	{
		SqlSelect select = new SqlSelect(tablename);
		select.addSelectcolumn("*");
		select.where("accountsetid", accountsetid);
		select.where("casename", casename);
		return SqlExecHelper.doSelect(con, select);
	}
}
