/*
 * Imports staged Excel rows as documents made of one header record and several detail records.
 * Rows are grouped by the plan's unique columns, and each group becomes one header plus one detail
 * per row through ImportInsertHelper. The group's first row runs a duplicate check and fetches the
 * header key. Per group the code then runs the optional hook's after-check, marks the rows 导入成功 in
 * the template table and commits; on failure it rolls back and records a message for each row. In
 * one-transaction mode nothing is committed until the end, and the first failure aborts the whole
 * import.
 */
package com.callebex.smartserver.impexcel.proc;

import com.callebex.np.auth.TUserinfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.npserver.server.TransactionManager;
import com.callebex.sqlserver.sqlapi.SqlTable;
import com.callebex.sqlserver.sqlapi.SqlUpdate;
import com.callebex.sqlserver.sqlapi.SqlapiFactory;
import com.callebex.tfnserver.baseimpexp.dynamicclass.DynamicInterface;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Vector;

public class ImportDataMDE {

	public ImportDataMDE(int transactionid) {
		this.transactionid = transactionid;
	}

	public void onImportMDE(Connection con, DBTableModel planmaster,
			DBTableModel plandetail, DBTableModel datamodel,TUserinfo userinfo,DBTableModel returndm) throws Exception {
		DynamicInterface impinterface = null;
		Class clss = null;
		// The optional hook class must implement DynamicInterface. A missing class or one that
		// cannot be instantiated stops the import.
		String dynamicclassname = planmaster.getItemValue(0, "dynamicclassname");
		if(dynamicclassname!=null&&dynamicclassname.length()>0){
			try {
				clss = Class.forName(dynamicclassname);
			} catch (ClassNotFoundException e) {
				throw new Exception("没有找到后期处理类" + dynamicclassname);
			}
			try {
				impinterface = (DynamicInterface)clss.newInstance();
			} catch (InstantiationException e) {
				throw new Exception("不能创建后期处理类" + dynamicclassname);
			} catch (IllegalAccessException e) {
				throw new Exception("不能创建后期处理类" + dynamicclassname);
			}
		}
		boolean isOneTransfer = false;
		HashMap<String, String> nvpair = null;
		if(impinterface!=null){
			try {
				// The hook's before-check returns name/value pairs that are handed to onAfterCheck
				// for every group, and the hook also decides one-transaction mode.
				nvpair = impinterface.onBeforeCheck(con,datamodel,userinfo);
				isOneTransfer = impinterface.isOneTransaction();
			} catch (Exception e) {
				throw new Exception("Excel数据检查失败：" + e.getMessage());
			}
		}
		String inserttoctable = planmaster.getItemValue(0, "inserttoctable");
		String docpk = planmaster.getItemValue(0, "docpk");
		String docseq = planmaster.getItemValue(0, "docseq");
		String insertdtltable = planmaster.getItemValue(0, "insertdtltable");
		String dtlpk = planmaster.getItemValue(0, "dtlpk");
		String dtlseq = planmaster.getItemValue(0, "dtlseq");
		String docundtlcol = planmaster.getItemValue(0, "docundtlcol");
		String accountsetflag = planmaster.getItemValue(0, "accountsetflag");
		
		//凭证表要通过临时表进行导入检查
		if(inserttoctable.equalsIgnoreCase("t_gl_voucher")){
			inserttoctable = "t_gl_voucher_temp";
			docseq = "t_gl_voucher_temp_seq";
		}
		if(insertdtltable.equalsIgnoreCase("t_gl_voucherentry")){
			insertdtltable = "t_gl_voucherentry_temp";
			dtlseq = "t_gl_voucherentry_temp_seq";
		}
		
		
		
		Vector<String> uniquecolnames = new Vector<String>();//唯一列名
		HashMap<String,String> titlemap = new HashMap<String,String>();//唯一列标题
		HashMap<String,String> coltypemap = new HashMap<String,String>();//唯一列类型
		HashMap<String,String> valuemap = new HashMap<String,String>();//唯一列值
		String onlycolname = null;
		String idxtitle = null;
		// Each plan detail with onlyflag 1 adds a unique column. For columns billno titled 单号 and
		// billdate titled 日期, idxtitle becomes "单号,日期" and the index is built on those Excel title
		// columns.
		for(int r = 0;r<plandetail.getRowCount();r++){
			if(plandetail.getItemValue(r,"onlyflag").equals("1")){
				onlycolname = plandetail.getItemValue(r,"colname");
				uniquecolnames.add(onlycolname);
				coltypemap.put(onlycolname,plandetail.getItemValue(r,"coltype"));
				if(idxtitle!=null&&idxtitle.length()!=0){
					idxtitle = idxtitle + "," + plandetail.getItemValue(r,"exceltitle");
				}else{
					idxtitle = plandetail.getItemValue(r,"exceltitle");
				}
				titlemap.put(onlycolname,plandetail.getItemValue(r,"exceltitle"));
			}
		}
		if(idxtitle==null||idxtitle.length()==0){
			throw new Exception("导入方案错误，没有定义总单导入唯一列！");
		}
		// The index keys on Excel titles, while valuemap below is keyed by database column name.
		String[] idxcolnames =  idxtitle.split(",");
		datamodel.createIndex(idxcolnames);
		
		String colname = null;
		String value = null;
		String title = null;
		
		String docpkid = null;
		boolean impDocinsert = true;
		
		SqlUpdate update = null;
		int successcnt = 0;
		int errorcnt = 0;
		ImportInsertHelper helper = new ImportInsertHelper();
		
		//加载科目类型
		if(insertdtltable.equalsIgnoreCase("t_gl_voucherentry_temp")){
			helper.onLoadExttypemodel(con, userinfo.getAccountsetid(), "T_GL_ACCOUNT");
		}
			
		String[] idxvalues = new String[idxcolnames.length];
		Vector<Integer> improws = new Vector<Integer>();
		for(int row = 0;row<datamodel.getRowCount();row++){
		// Rows already placed in a group, whether imported or failed, are skipped, so each group
		// is handled once, starting from its first row in model order.
		if(improws.contains(row)) continue;	
			for(int i=0;i<idxcolnames.length;i++){
				idxvalues[i] = datamodel.getItemValue(row,idxcolnames[i]);
			}
			// All rows sharing this row's unique values form one document; negative entries in the
			// result are skipped below.
			int[] frs = datamodel.searchByindex(idxvalues);
			if(frs==null||frs.length==0) continue;
			
			docpkid = null;
			impDocinsert = true;
			int i,k;
			int fr = -1;
			// errrow defaults to the current row, so a failure after the insert loop, in the
			// after-check or the status update, is reported against it.
			int errrow = row;
			try{
				try{
					for(i=0;i<frs.length;i++){
						fr = frs[i];
						if(fr<0){
							continue;
						}
						valuemap.clear();
						for(k=0;k<uniquecolnames.size();k++){
							colname = uniquecolnames.get(k);
							title = titlemap.get(colname);
							value = datamodel.getItemValue(fr,titlemap.get(colname));
							if(value==null||value.length()==0){
								throw new Exception("唯一列：" + title + "的值不能为空！");
							}
							valuemap.put(colname,value);
						}
						// Only the group's first row runs the duplicate check against the header
						// table, passing the account set id and flag.
						if(impDocinsert){
							int result = helper.hasDuplicate(con, inserttoctable, docpk, accountsetflag, uniquecolnames, coltypemap, valuemap,userinfo.getAccountsetid());
							if(result!=0){
								throw new  Exception("数据库中存在相同记录，不能导入");
							}
						}
						// One header key is fetched per group and reused for every detail row; an
						// empty key aborts the group.
						if(docpkid==null||docpkid.length()==0){
							docpkid = helper.getdocpkid(con, inserttoctable, docseq, docpk);
						}
						if(docpkid.equals("")){
							throw new Exception("取主键失败");
						}
						// impDocinsert is true only for the first row, so the header is inserted
						// once and later rows add details only.
						helper.onInsertData(con, datamodel, fr, inserttoctable, docpk, docpkid, insertdtltable, dtlpk, dtlseq, docundtlcol, accountsetflag, plandetail, impDocinsert, true,userinfo);
						if(docpkid!=null&&docpkid.length()>0){
							impDocinsert = false;
						}
						improws.add(fr);
					}
				}catch(Exception e){
					// The handler gives the failing row the error and the group's other rows
					// 未导入.
					errrow = fr;
					throw new Exception(e.getMessage());
				}
				// 动态类导入后检查
				if (impinterface != null) {
					try {
						impinterface.onAfterCheck(con, docpkid, userinfo, nvpair);
					} catch (Exception e) {
						throw new Exception("Excel数据检查失败：" + e.getMessage());
					}
				}
				// Status goes to the template table, so these rows are no longer selected as 待导入,
				// and to the in-memory model that feeds returndm.
				for(i=0;i<frs.length;i++){
					fr = frs[i];
					if(fr>=0){
						update = new SqlUpdate();
						update.table = new SqlTable("t_sys_excel_template_" + userinfo.getOperatorid());
						update.columnvalue("导入标记","导入成功",1);
						update.where("pkid",datamodel.getItemValue(fr,"pkid"));
						SqlapiFactory.getDefault().execUpdate(con,update);
						datamodel.setItemValue(fr,"校验信息","导入成功");
						datamodel.setItemValue(fr,"导入标记","导入成功");
					}
				}
				// Committing per group keeps earlier documents even if a later group fails.
				if(!isOneTransfer){
					con.commit();
				}
				// The count grows by the full group size: a header with three detail rows adds 3.
				successcnt += frs.length;
				if(isOneTransfer){
					appendTranscationmsg("已经检查：" + successcnt + "条记录");
				}else{
					appendTranscationmsg("已经导入：" + successcnt + "条记录");
				}
			}catch(Exception e){
				// The rollback drops this group's uncommitted work, so all of its rows are
				// reported and none is tried again. In one-transaction mode that is everything so
				// far, and the error is rethrown.
				e.printStackTrace();
				con.rollback(); 
				for(i=0;i<frs.length;i++){
					fr = frs[i];
					if(fr<0){
						continue;
					}
					improws.add(fr);
					if(fr==errrow){
						datamodel.setItemValue(fr,"校验信息",e.getMessage());
						appendTranscationmsg("第" + (fr+1) + "条记录校验失败:" + e.getMessage());
					}else{
						datamodel.setItemValue(fr,"校验信息","未导入");
					}
				}
				errorcnt += frs.length;
				// Wrapping keeps the original error as the cause of the exception thrown here.
				if(isOneTransfer) throw new Exception(e);
			}finally{
				// Runs on both success and failure, adding one result row per matched index with
				// that row's pkid, message and flag.
				for(i=0;i<frs.length;i++){
					fr = frs[i];
					int nr = returndm.getRowCount();
					returndm.appendRow();
					returndm.setItemValue(nr,"pkid",datamodel.getItemValue(fr,"pkid"));
					returndm.setItemValue(nr,"message",datamodel.getItemValue(fr,"校验信息"));
					returndm.setItemValue(nr,"flag",datamodel.getItemValue(fr,"导入标记"));
				}
			}
		}
		// The hook's final pass sees the whole model. A failure rolls back work not yet committed,
		// which in one-transaction mode is the entire import.
		if(impinterface!=null){
			try{
				impinterface.onAfterImp(con,datamodel,userinfo);
			}catch(Exception e){
				con.rollback();
				throw new Exception("Excel数据检查失败：" + e.getMessage());
			}
		}
		// In per-group mode this commits only what the final hook wrote; in one-transaction mode
		// it commits every group.
		con.commit();
		appendTranscationmsg("数据校验导入完成，共计成功导入：" + successcnt + "条记录，失败：" + errorcnt + "条");
	
	}
	
	
	
	
	
	/**
	 * -1 means no transaction, so progress goes only to standard output.
	 */
	int transactionid = -1;

	public int getTransactionid() {
		return transactionid;
	}

	public void setTransactionid(int transactionid) {
		this.transactionid = transactionid;
	}

	void appendTranscationmsg(String msg) {
		System.out.println(msg);
		if (transactionid < 0) {
			return;
		}
		TransactionManager.getInstance().appendMessage(transactionid, msg);
	}
}
