/*
 * Runs a named Excel import plan against the rows an operator has staged. It reads the rows still
 * marked 待导入 from that operator's template table in Excel row order. It loads the plan header by
 * name and the plan's detail rows by the header's seqid, and fails with a message when any of the
 * three is empty. The plan's ifdocdtl flag then picks the master-detail importer or ImportDataSTE.
 * Each importer gets this object's transaction id, so its progress messages join the same
 * transaction.
 */
package com.callebex.smartserver.impexcel.proc;

import com.callebex.np.auth.TUserinfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.npserver.server.TransactionManager;
import com.callebex.sqlserver.sqlapi.SqlSelect;
import com.callebex.sqlserver.sqlhelper.SqlExecHelper;

import java.sql.Connection;

import org.apache.log4j.Category;

public class ImportDataProc {
	Category logger = Category.getInstance(ImportDataProc.class);

	public ImportDataProc() {
	}

	public void onCheckData(Connection con, String planname, TUserinfo userinfo,DBTableModel returndm) throws Exception {
		appendTranscationmsg("正在获取导入数据......");
		DBTableModel datamodel = getExcelDataDbmodel(con,userinfo.getOperatorid());
		if (datamodel == null || datamodel.getRowCount() == 0) {
			throw new Exception("没有找到待导入数据");
		}
		appendTranscationmsg("正在获取导入校验方案......");
		DBTableModel planmastermodel = getPlanMasterDbmodel(con, planname);
		if(planmastermodel == null || planmastermodel.getRowCount() == 0){
			throw new Exception("没有找到导入方案！方案名称：" + planname);
		}
		// Only the first header row is read, and the detail lookup depends on its seqid.
		String seqid = planmastermodel.getItemValue(0, "seqid");
		DBTableModel plandetailmodel = getPlanDetailDbmodel(con, seqid);
		if(plandetailmodel == null || plandetailmodel.getRowCount() == 0){
			throw new Exception("没有找到导入方案明细！方案名称：" + planname);
		}

		appendTranscationmsg("开始校验数据......");
		onTemplateCheck(con,datamodel,planmastermodel,plandetailmodel,userinfo,returndm);
		appendTranscationmsg("EXCEL数据导入完成！");
	}

	private void onTemplateCheck(Connection con, DBTableModel datamodel,DBTableModel planmaster,
			DBTableModel plandetail, TUserinfo userinfo, DBTableModel returndm) throws Exception {
		String ifdocdtl = planmaster.getItemValue(0, "ifdocdtl");
		// Any value other than exactly "1" goes to the single-table path.
		if(ifdocdtl.equals("1")){
			ImportDataMDE mde = new ImportDataMDE(transactionid);
			mde.onImportMDE(con, planmaster, plandetail, datamodel,userinfo,returndm);
		}else{
			ImportDataSTE ste = new ImportDataSTE(transactionid);
			ste.onImportSTE(con, planmaster, plandetail, datamodel, userinfo,returndm);
		}
	}

	private DBTableModel getExcelDataDbmodel(Connection con,String operatorid)
			throws Exception {
		SqlSelect select = new SqlSelect(" t_sys_excel_template_" + operatorid);
		select.addSelectcolumn("*");
		select.orderAsc("EXCEL行号");
		select.where("导入标记", "=", "待导入", 1);
		return SqlExecHelper.doSelect(con, select);
	}

	private DBTableModel getPlanMasterDbmodel(Connection con, String planname)
			throws Exception {
		SqlSelect select = new SqlSelect("T_SYS_IMPEXP_DOC");
		select.addSelectcolumn("*");
		select.where("planname", "=", planname, 1);
		return SqlExecHelper.doSelect(con, select);
	}

	private DBTableModel getPlanDetailDbmodel(Connection con, String seqid)
			throws Exception {
		SqlSelect select = new SqlSelect("T_SYS_IMPEXP_DTL");
		select.addSelectcolumn("*");
		select.where("seqid", seqid);
		// SORTNO order gives the column definitions in plan order, which the importers walk row by
		// row.
		select.orderAsc("SORTNO");
		return SqlExecHelper.doSelect(con, select);
	}

	int transactionid = -1;

	public int getTransactionid() {
		return transactionid;
	}

	public void setTransactionid(int transactionid) {
		this.transactionid = transactionid;
	}

	/**
	 * The message is always printed; with the default id of -1 it reaches only the console, not
	 * TransactionManager.
	 */
	void appendTranscationmsg(String msg) {
		System.out.println(msg);
		if (transactionid < 0) {
			return;
		}
		TransactionManager.getInstance().appendMessage(transactionid, msg);
	}
}
