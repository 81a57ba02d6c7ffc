/*
 * Seeds the default data of one account set, keyed by accountsetid, on a connection the caller
 * passes in; nothing here closes or commits it. Each public method covers one area, such as system
 * parameters, voucher types, ledger, case, fixed-asset, business and extension data, voucher
 * templates, the hashed company name and pre-account rows. Some methods return early when the
 * account set already has rows, while genBusiVouData and genPreaccount delete the account set's
 * rows and rebuild them. genBusiVouData reads templates from a bundled tab-separated resource and
 * links each detail row to its template through the seqid returned when the template row is saved.
 */
package com.callebex.tfnserver.admin.accountset;

import com.callebex.np.auth.TUserinfo;
import com.callebex.np.communicate.ResultCommand;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.utils.MD5Helper;
import com.callebex.sqlserver.sqlapi.SqlDelete;
import com.callebex.sqlserver.sqlapi.SqlInsert;
import com.callebex.sqlserver.sqlapi.SqlInsertColumnvalue;
import com.callebex.sqlserver.sqlapi.SqlSelect;
import com.callebex.sqlserver.sqlapi.SqlTable;
import com.callebex.sqlserver.sqlapi.SqlUpdate;
import com.callebex.sqlserver.sqlapi.SqlUpdateColumnvalue;
import com.callebex.sqlserver.sqlapi.SqlWheresubcond;
import com.callebex.sqlserver.sqlapi.SqlapiFactory;
import com.callebex.sqlserver.sqlhelper.SqlExecHelper;
import com.callebex.tfn.base.systemop.sysparam.DefaultSysparam;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.util.Vector;

public class AccountsetSaveFaced {
	/**
	 * 建账参数生成
	 * @throws Exception 
	 */
	public void genSysParam(Connection con,String accountsetid) throws Exception{
         SqlSelect select = new SqlSelect("t_sys_param");
         select.addSelectcolumn("*");
         select.where.addSubcond(new SqlWheresubcond("accountsetid","=",accountsetid,0));
         DBTableModel dm = SqlExecHelper.doSelect(con, select);
         // Any existing parameter row for the account set makes this a no-op, so repeated calls do
         // not add a second set.
         if(dm!=null && dm.getRowCount()>0) return;
         DBTableModel dbmodel = DefaultSysparam.createSystemParamDbmodel();
         dbmodel = DefaultSysparam.genSystemParam(accountsetid);
         // A null model from genSystemParam stops here with an exception, before anything is
         // saved.
         if(dbmodel==null )  throw new Exception("生成系统参数失败！");
         SqlExecHelper.doSave(con, dbmodel, "t_sys_param", null);
	}
	/**
	 * 总账基本业务参数实现
	 * @param con
	 * @param accountsetid
	 * @throws Exception
	 */
	public void genGLData(Connection con,String accountsetid)throws Exception{
		DefaultGLData dgd = new DefaultGLData();
		dgd.genCashflowItem(con, accountsetid);
		dgd.genAccounttype(con, accountsetid);
	}
	
	public void genCaseData(Connection con,String accountsetid) throws Exception{
		DefaultCaseData dgd = new DefaultCaseData();
		dgd.genCase(con, accountsetid);
	}
	/**
	 * 凭证类型第一笔增加数据
	 * @param con
	 * @param accountsetid
	 * @throws Exception
	 */
	public void genVouType(Connection con,String accountsetid) throws Exception{
		SqlSelect select = new SqlSelect("t_gl_vouchertype");
        select.addSelectcolumn("*");
        select.where("accountsetid", accountsetid);
        DBTableModel dm = SqlExecHelper.doSelect(con, select);
        // Only an account set with no voucher type yet gets the default one, so the method can run
        // again without duplicating it.
        if(dm!=null && dm.getRowCount()>0) return;
        SqlInsert si = new SqlInsert();
        si.table("t_gl_vouchertype");
	    // In the third argument, this class pairs 3 with a sequence name for the key, 1 with text
	    // values and 0 with numeric values.
	    si.addColumnvalue(new SqlInsertColumnvalue("vouchertypeid","t_gl_vouchertype_seq",3));
	    si.addColumnvalue(new SqlInsertColumnvalue("vouchertypename","记账凭证",1));
	    si.addColumnvalue(new SqlInsertColumnvalue("usestatus","1",0));
	    si.addColumnvalue(new SqlInsertColumnvalue("serialnumlen","4",0));
	    si.addColumnvalue(new SqlInsertColumnvalue("limitmutidc","0",0));
	    // getVoucherType matches on shortname, so template lines naming this short name resolve to
	    // this voucher type's id.
	    si.addColumnvalue(new SqlInsertColumnvalue("shortname","记",1));
	    si.addColumnvalue(new SqlInsertColumnvalue("accountsetid",accountsetid,0));
	    SqlapiFactory.getDefault().execInsert(con, si);
	}
	/**
	 * 处理固定资产基础数据
	 * @param con
	 * @param accountsetid
	 * @throws Exception 
	 */
	public void genFAData(Connection con,String accountsetid) throws Exception{
		DefaultFAData dfd = new DefaultFAData();
		dfd.genClass(con, accountsetid);
		dfd.genChangetype(con, accountsetid);
	}
	/**
	 * 业务单据分类
	 * @param con
	 * @param accountsetid
	 * @throws Exception
	 */
	public void genBusidata(Connection con,String accountsetid) throws Exception{
		DefaultBusiData dbd = new DefaultBusiData();
		dbd.genBillnoRules(con,accountsetid);
	}
	
	public void genExtData(Connection con,String accountsetid) throws Exception{
		DefaultExtData ded = new DefaultExtData();
		ded.genExtenType(con,accountsetid);
		// The lookup below runs after both generation steps, so it also sees a settlement type
		// they may have just inserted.
		ded.genExtitem(con,accountsetid);
		/**
		 * 删除里面的结算方式
		 */
		SqlSelect select = new SqlSelect("t_sys_exttype");
		select.addSelectcolumn("typeid");
		select.where("accountsetid",accountsetid);
		select.where("typecode","=","EXT_SETTLE",1);
		// The type row is selected for update, which locks it while its dependent rows are changed
		// and deleted; only the first matching row's typeid is used.
		select.setForupdate(true);
		DBTableModel  dm = SqlExecHelper.doSelect(con, select);
		if(dm!=null && dm.getRowCount()!=0){
			String typeid = dm.getItemValue(0, "typeid");
			SqlUpdate update = new SqlUpdate();
			update.table = new SqlTable("t_sys_ext_settle");
			// References in t_sys_ext_settle are blanked before the type is deleted, so no
			// settlement row keeps pointing at the removed type.
			update.columnvalue("typeid", "", 0);
			update.where("typeid", typeid);
			SqlapiFactory.getDefault().execUpdate(con, update);
			//以下对结算方式模块里面的维护信息进行删除
			SqlDelete delete = new SqlDelete();
			// Items of the type are deleted first, then the type row itself in t_sys_exttype.
			delete.table = new SqlTable("t_sys_ext");
			delete.where("typeid", typeid);
			SqlapiFactory.getDefault().execDelete(con, delete);
			//删除维护分类
			delete = new SqlDelete();
			delete.table = new SqlTable("t_sys_exttype");
			delete.where("typeid",typeid);
			SqlapiFactory.getDefault().execDelete(con, delete);
		}
	}
	
	/**
	 * 处理业务凭证模板，这个模板是从文本文档里面读取的
	 * @param con
	 * @param userinfo
	 * @param accountsetid
	 * @throws Exception 
	 */
	public void genBusiVouData(Connection con,TUserinfo userinfo,String accountsetid) throws Exception{
		//首先删除原有数据
		onDeleteBusiVouData(con,accountsetid);
		DBTableModel  mdm = createVouMasterModel();   //主表
		DBTableModel  ddm = createVouEntryModel();    //辅表
		// The resource path is resolved relative to this class's package and the text is decoded
		// as GBK; the first line is a header, read and dropped before the loop.
		InputStream in = AccountsetSaveFaced.class.getResourceAsStream("data/prevoutemplate.txt");
		BufferedReader rd = new BufferedReader(new InputStreamReader(in,"GBK"));
		String line = rd.readLine();   //第一行是标题行
		String vouchertypeid="";
		String masterid = "";
		String  curid = "";
		while((line = rd.readLine()) !=null){
			// Fields 0 to 5 describe the template (group seqid, number, name, voucher type short
			// name, typeid, businocol) and fields 6 to 14 the detail row; a line with fewer than
			// 15 fields throws ArrayIndexOutOfBoundsException.
			String ss[] = line.split("\t");
			if(ss == null) continue;
			String seqid = ss[0];
			String  tempno = ss[1];
			String  tempname = ss[2];
			String  vouchertypename = ss[3];
			String  typeid = ss[4];
			String  businocol = ss[5];
			String  accountsource = ss[6];
			String  dr = ss[7];
			String costsource = ss[8];
			String summsource = ss[9];
			String companysource = ss[10];
			String empsource = ss[11];
			String goodssource = ss[12];
			String deptsource = ss[13];
			String projsource = ss[14];
			// An unknown short name yields an empty vouchertypeid rather than an error.
			vouchertypeid = getVoucherType(con,vouchertypename,accountsetid);
			// A seqid different from the previous line's starts a new template, so each template's
			// lines must be consecutive in the file.
			if(!seqid.equals(curid)){  //拿到的数据行与当前的编号id不一致，那对mdm进行重新添加
				SqlSelect select = new SqlSelect("t_busi_voutemplate_doc");
				select.addSelectcolumn("*");
				select.where("accountsetid", accountsetid);
				select.where("tempname", tempname);
				DBTableModel checkdm = SqlExecHelper.doSelect(con, select);
				// A template whose name already exists for the account set is skipped; since curid
				// is not updated on this path, every following line with that seqid repeats the
				// check and is skipped too.
				if(checkdm != null  && checkdm.getRowCount()>0) continue;
				// mdm serves as a one-row buffer, cleared and refilled for each new template and
				// saved at once.
				mdm.clearAll();
				mdm.appendRow();
				//重新添加
				mdm.setItemValue(0, "tempno", tempno);
				mdm.setItemValue(0, "tempname", tempname);
				mdm.setItemValue(0, "vouchertypeid", vouchertypeid);
				mdm.setItemValue(0, "typeid", typeid);
				mdm.setItemValue(0, "businocol", businocol);
				mdm.setItemValue(0, "sysflag", "1");
				mdm.setItemValue(0, "defaultflag", "1");
				mdm.setItemValue(0, "accountsetid",accountsetid);
				ResultCommand rc =  SqlExecHelper.doSave(con, mdm, "t_busi_voutemplate_doc", "t_busi_voutemplate_doc_v");
				int index = mdm.getColumnindex("seqid");
				// masterid takes the seqid column from the first row of the save result, and each
				// following detail row stores it as its link to this template.
				masterid = rc.getLineresult(0).elementAt(index);
			}
			int row = ddm.getRowCount();
			ddm.appendRow();
			ddm.setItemValue(row, "dr",dr);
			// A source value of "0" is stored as an empty string, e.g. costsource "0" becomes "".
			if(costsource.equals("0")) costsource = "";
			if(summsource.equals("0")) summsource = "";
			if(companysource.equals("0")) companysource = "";
			if(empsource.equals("0")) empsource = "";
			if(goodssource.equals("0")) goodssource = "";
			if(deptsource.equals("0")) deptsource = "";
			if(projsource.equals("0")) projsource = "";
			if(accountsource.equals("0")) accountsource="";
			ddm.setItemValue(row, "costsource",costsource);
			ddm.setItemValue(row, "summsource", summsource);
			ddm.setItemValue(row, "companysource", companysource);
			ddm.setItemValue(row, "empsource", empsource);
			ddm.setItemValue(row, "goodssource", goodssource);
			ddm.setItemValue(row, "deptsource", deptsource);
			ddm.setItemValue(row, "projsource", projsource);
			ddm.setItemValue(row, "accountsetid", accountsetid);
			ddm.setItemValue(row, "accountsource", accountsource);
			ddm.setItemValue(row, "seqid", masterid);
			// On a new template's first line, ddm holds the earlier unsaved rows plus this new
			// row; all are saved together with their own seqid values and cleared, and later rows
			// gather until the next change.
			if(!seqid.equals(curid)){
				SqlExecHelper.doSave(con, ddm, "t_busi_voutemplate_dtl", null);
				ddm.clearAll();
			}
			curid = seqid;
		}
		// Saves the detail rows gathered since the last template change, which the loop leaves
		// unsaved.
		SqlExecHelper.doSave(con, ddm, "t_busi_voutemplate_dtl", null);
		rd.close();
		if(in != null) in.close();
	}
	
	private void onDeleteBusiVouData(Connection con,String accountsetid) throws Exception{
		SqlDelete delete = new SqlDelete();
		// Detail rows are deleted before the template rows they reference through seqid.
		delete.table = new SqlTable("T_BUSI_VOUTEMPLATE_DTL");
		delete.where.addSubcond(new SqlWheresubcond("accountsetid","=",accountsetid,0));
		SqlapiFactory.getDefault().execDelete(con, delete);
		delete.table = new SqlTable("T_BUSI_VOUTEMPLATE_DOC");
		delete.where.addSubcond(new SqlWheresubcond("accountsetid","=",accountsetid,0));
		SqlapiFactory.getDefault().execDelete(con, delete);
	}
	
	/**
	 * Column layout for t_busi_voutemplate_dtl rows: seqdtlid is the key with sequence
	 * t_busi_voutemplate_dtl_seq attached, and seqid holds the owning template's key.
	 */
	private DBTableModel createVouEntryModel() throws Exception{
		Vector<DBColumnDisplayInfo> infos = new Vector<DBColumnDisplayInfo>();
		DBColumnDisplayInfo col = new DBColumnDisplayInfo("seqdtlid","number");
		col.setIspk(true);
		col.setSeqname("t_busi_voutemplate_dtl_seq");
		infos.add(col);
		
		col = new DBColumnDisplayInfo("seqid", "number");
		infos.add(col);
		
		col = new DBColumnDisplayInfo("accountsetid","number");
		infos.add(col);
		
		col = new DBColumnDisplayInfo("dr","number");
		infos.add(col);
		
		col = new DBColumnDisplayInfo("COSTSOURCE","varchar"); //成本核算项目取来源
		infos.add(col);
		
		col = new DBColumnDisplayInfo("SUMMSOURCE","varchar"); //费用核算项目取来源
		infos.add(col);
		
		col = new DBColumnDisplayInfo("COMPANYSOURCE","varchar"); //往来单位取自来源
		infos.add(col);
		
		col = new DBColumnDisplayInfo("EMPSOURCE", "varchar");  //个人往来取自来源
		infos.add(col);
		
		col = new DBColumnDisplayInfo("GOODSSOURCE", "varchar");  //存货核算项目取自来源
		infos.add(col);
		
		col = new DBColumnDisplayInfo("DEPTSOURCE", "varchar");  //部门核算项目取自来源
		infos.add(col);
		
		col = new DBColumnDisplayInfo("PROJSOURCE", "varchar");   //项目核算项目取自来源
		infos.add(col);
		
		col = new DBColumnDisplayInfo("accountsource", "varchar");  //会计科目从来源
		infos.add(col);
		return new DBTableModel(infos);
	}
	
	/**
	 * Column layout for t_busi_voutemplate_doc rows; genBusiVouData reads the index of the seqid
	 * key column to pick the generated key out of the save result.
	 */
	private DBTableModel createVouMasterModel() throws Exception{
		Vector<DBColumnDisplayInfo> infos = new Vector<DBColumnDisplayInfo>();
		DBColumnDisplayInfo col = new DBColumnDisplayInfo("seqid","number");
		col.setIspk(true);
		col.setSeqname("t_busi_voutemplate_doc_seq");
		infos.add(col);
		
		col = new DBColumnDisplayInfo("tempno", "varchar");
		infos.add(col);
		
		col = new DBColumnDisplayInfo("tempname", "varchar");
		infos.add(col);
		
		col = new DBColumnDisplayInfo("credate","date");
		infos.add(col);
		
		col = new DBColumnDisplayInfo("vouchertypeid","number");
		infos.add(col);
		
		col = new DBColumnDisplayInfo("accountsetid", "number");
		infos.add(col);
		
		col =new DBColumnDisplayInfo("typeid","number");
		infos.add(col);
		
		col = new DBColumnDisplayInfo("inputmanid","number");
		infos.add(col);
		
		col = new DBColumnDisplayInfo("sysflag","number");
		infos.add(col);
		
		col = new DBColumnDisplayInfo("defaultflag","number");
		infos.add(col);
		
		col = new DBColumnDisplayInfo("businocol","varchar");
		infos.add(col);
		return new DBTableModel(infos);
	}
	
	/**
	 * Returns vouchertypeid from the first voucher type of the account set whose shortname equals
	 * typename, or an empty string when none matches.
	 */
	private String getVoucherType(Connection con,String typename,String accountsetid) throws Exception{
		SqlSelect se = new SqlSelect();
        se.table("t_gl_vouchertype");
        se.addSelectcolumn("*");
        se.where("shortname",typename);
        se.where("accountsetid",accountsetid);
        DBTableModel dm = SqlExecHelper.doSelect(con, se);
        if(dm == null || dm.getRowCount()==0) return "";
        return dm.getItemValue(0, "vouchertypeid");
	}
	
	public void setCipCompname(Connection con,String accountsetid,String companyname) throws Exception{
		// Only the MD5 hash of the company name is stored in cipcompanyname, not the name itself.
		String md5 = MD5Helper.MD5(companyname);
		SqlUpdate su = new SqlUpdate();
		su.table("t_sys_accountset");
		su.addColumnvalue(new SqlUpdateColumnvalue("cipcompanyname",md5,1));
		su.where.addSubcond(new SqlWheresubcond("accountsetid","=",accountsetid,0));
		SqlapiFactory.getDefault().execUpdate(con, su);
	}
	
	public void genPreaccount(Connection con,String accountsetid) throws Exception{
		// Deleting the account set's rows first means each call leaves exactly one row per code
		// below.
		SqlDelete delete = new SqlDelete();
		delete.table("t_busi_preaccount");
		delete.where("accountsetid", accountsetid);
		SqlapiFactory.getDefault().execDelete(con, delete);
		// Twenty pretype codes; each gets its own insert, run immediately, with a key from
		// t_busi_preaccount_seq.
		String cols[] = new String[] { "1", "2", "5", "10", "15", "20", "25",
				"30", "35", "40", "45", "50", "55", "60", "65", "70", "75",
				"80", "85","61" };
		SqlInsert insert = null;
		for (int i = 0; i < cols.length; i++) {
			insert = new SqlInsert();
			insert.table("t_busi_preaccount");
			insert.columnvalue("seqid", "t_busi_preaccount_seq",3);
			insert.columnvalue("accountsetid", accountsetid, 0);
			insert.columnvalue("pretype", cols[i], 0);
	         SqlapiFactory.getDefault().execInsert(con, insert);
		}
	}
}
