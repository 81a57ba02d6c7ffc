/*
 * Seeds the bill number rules of one account set: each prefix is paired by position with a bill
 * type code, a rule row is added only when the account set has no rule with that prefix yet, and
 * all new rows are saved in one call.
 */
package com.callebex.tfnserver.admin.accountset;

import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.sqlserver.sqlapi.SqlSelect;
import com.callebex.sqlserver.sqlhelper.SqlExecHelper;

import java.sql.Connection;
import java.util.Vector;

public class DefaultBusiData {
	/**
	 * 单据编码规则生成
	 * @param con
	 * @param accountsetid
	 * @throws Exception
	 */
	public void genBillnoRules(Connection con,String accountsetid) throws Exception{
		DBTableModel  dm = this.createRulesModel();
		// prefixs and billtypes are parallel arrays of 17 entries, so index i pairs them, e.g.
		// "SU" with "1" and "OTH" with "99".
		String prefixs[] = new String[]{
				"SU","SA","ST","SK","SUINV","SAINV","REC",
				"PAY","ADJ","BOM","TASK","MOUT","PDIN","FEES",
				"ASS","VERI","OTH"
		};
		String billtypes[] = new String[]{
				 "1","2","3","4","5","6","7","8","9","10","11","12","13","14","15","16","99"
		};
		for(int i=0;i<prefixs.length;i++){
			SqlSelect select = new SqlSelect("t_busi_billno_rule");
			select.addSelectcolumn("*");
			select.where("accountsetid",accountsetid);
			select.where("prefix",prefixs[i]);
			DBTableModel checkdm = SqlExecHelper.doSelect(con, select);
			// Existing prefixes are skipped, so repeated calls add only missing rules.
			if(checkdm !=null && checkdm.getRowCount()>0) continue;
			int r = dm.getRowCount();
			dm.appendRow();
			dm.setItemValue(r, "accountsetid",accountsetid);
			dm.setItemValue(r, "prefix", prefixs[i]);
			dm.setItemValue(r, "billtypes",billtypes[i]);
			// New rules get a number length of 5; dateformat and reset stay unset in the model.
			dm.setItemValue(r, "numlen", "5");
		}
		// A single save writes all appended rows; when every prefix already exists the model is
		// empty.
		SqlExecHelper.doSave(con, dm, "t_busi_billno_rule", "t_busi_billno_rule");
	}
	
	private DBTableModel createRulesModel(){
		Vector<DBColumnDisplayInfo>  cols  = new Vector<DBColumnDisplayInfo>();
		DBColumnDisplayInfo col = new DBColumnDisplayInfo("ruleid","number");
		col.setIspk(true);
		col.setSeqname("T_BUSI_BILLNO_RULE_SEQ");
		cols.add(col);
		col = new DBColumnDisplayInfo("accountsetid","number");
		cols.add(col);
		col = new DBColumnDisplayInfo("billtypes","number");
		cols.add(col);
		col = new DBColumnDisplayInfo("prefix","varchar");
		cols.add(col);
		col = new DBColumnDisplayInfo("dateformat","varchar");
		cols.add(col);
		col = new DBColumnDisplayInfo("numlen","number");
		cols.add(col);
		col = new DBColumnDisplayInfo("reset","number");
		cols.add(col);
		return new DBTableModel(cols);
	}
}
