package com.callebex.tfnserver.baseimpexp.dynamicclass;

import com.callebex.np.auth.TUserinfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.sqlserver.sqlapi.SqlSelect;
import com.callebex.sqlserver.sqlapi.SqlTable;
import com.callebex.sqlserver.sqlapi.SqlUpdate;
import com.callebex.sqlserver.sqlapi.SqlUpdateColumnvalue;
import com.callebex.sqlserver.sqlapi.SqlapiFactory;
import com.callebex.sqlserver.sqlhelper.SqlExecHelper;

import java.sql.Connection;
import java.util.HashMap;

import org.apache.log4j.Category;

public class ExtSettleDynamic extends DynamicBaseFaced {
	Category logger = Category.getInstance(ExtSettleDynamic.class);
	private static ExtSettleDynamic extsettledynamic;

	public static ExtSettleDynamic getInstance() {
		if (extsettledynamic == null) {
			extsettledynamic = new ExtSettleDynamic();
		}

		return extsettledynamic;
	}

	/**
	 * Loads the rows whose extid equals pkid and rejects a code that another settle type of the
	 * account set already has. It then sets isleaf on each row: "0" when another code of the
	 * account set starts with its code, otherwise "1"; a settle type whose code is the start of
	 * its code gets isleaf "0".
	 */
	@Override
	public void onAfterCheck(Connection con, String pkid, TUserinfo userinfo,
			HashMap<String, String> pair) throws Exception {
		SqlSelect select = new SqlSelect("t_sys_ext_settle");
		select.addSelectcolumn("*");
		select.where("extid", pkid);
		DBTableModel dm = SqlExecHelper.doSelect(con, select);
		if (dm == null || dm.getRowCount() <= 0) {
			return;
		}
		select = new SqlSelect("t_sys_ext_settle");
		select.addSelectcolumn("*");
		select.where("accountsetid", userinfo.getAccountsetid());
		DBTableModel alldm = SqlExecHelper.doSelect(con, select);
		for (int i = 0; i < dm.getRowCount(); i++) {
			boolean leafflag = true;
			String isleaf = "";
			String extid = dm.getItemValue(i, "extid");
			String extcode = dm.getItemValue(i, "extcode");
			for (int j = 0; j < alldm.getRowCount(); j++) {
				String curid = alldm.getItemValue(j, "extid");
				if (!curid.equals(extid)){
					String curcode = alldm.getItemValue(j, "extcode");
					// Equal codes throw before the prefix test runs, so that test only sees
					// distinct codes. For example, "01" next to "0101" makes "01" non-leaf.
					if (curcode.equals(extcode)){
						throw new Exception("结算方式编码"+extcode+"已存在，导入失败！");
					}
					if (curcode.startsWith(extcode)) {
						leafflag = false;
					} else if (extcode.startsWith(curcode)) {
						setNotLeaf(con, "t_sys_ext_settle", "extid", curid);
					}
				}
			}
			if (leafflag) {
				isleaf = "1";
			} else {
				isleaf = "0";
			}
			SqlUpdate update = new SqlUpdate();
			update.table = new SqlTable("t_sys_ext_settle");
			update.addColumnvalue(new SqlUpdateColumnvalue("isleaf", isleaf, 0));
			// The update is limited to the user's account set as well as the extid.
			update.where("accountsetid", userinfo.getAccountsetid());
			update.where("extid", extid);
			SqlapiFactory.getDefault().execUpdate(con, update);
		}
	}
}
