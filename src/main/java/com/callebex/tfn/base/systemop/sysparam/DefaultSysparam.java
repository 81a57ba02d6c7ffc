/*
 * Builds the default system-parameter rows for an account set. createSystemParamDbmodel gives an
 * empty model for t_sys_param whose key has a sequence name. genSystemParam fills it with one row
 * per params entry, each given as code, name and default value, and tags every row with the
 * account set id.
 */
package com.callebex.tfn.base.systemop.sysparam;

import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;

import java.util.Vector;

/**
 * <p>Description: 新建账套的缺省系统参数(t_sys_param)</p>
 */
public class DefaultSysparam {
	/**
	 * 缺省参数：编码、名称、缺省值。启用年度和启用月份在会计期间初始化时写入
	 */
	static String[][] params = new String[][] {
			{ "GL.01", "启用年度", "" },
			{ "GL.02", "启用月份", "" },
			{ "GL.07", "是否启用往来核算", "0" },
			{ "GL.19", "是否启用银行出纳核算", "0" },
			{ "AG.01", "数量精度", "2" },
			{ "AG.03", "按科目编码授权", "0" },
			{ "AG.04", "按单位编码授权", "0" },
			{ "AG.05", "按部门编码授权", "0" },
			{ "AG.06", "按货品编码授权", "0" },
			{ "AG.07", "按项目编码授权", "0" },
			{ "AG.08", "按职员编码授权", "0" } };

	/**
	 * t_sys_param 的空表模型，主键 paramid 取自 t_sys_param_seq
	 */
	public static DBTableModel createSystemParamDbmodel() {
		Vector<DBColumnDisplayInfo> cols = new Vector<DBColumnDisplayInfo>();
		// paramid is left empty in every generated row, so a saver such as doSave can fill it from
		// t_sys_param_seq when it inserts the row.
		DBColumnDisplayInfo col = new DBColumnDisplayInfo("paramid", "number");
		col.setIspk(true);
		col.setSeqname("t_sys_param_seq");
		cols.add(col);
		cols.add(new DBColumnDisplayInfo("paramcode", "varchar"));
		cols.add(new DBColumnDisplayInfo("paramname", "varchar"));
		cols.add(new DBColumnDisplayInfo("paramvalue", "varchar"));
		cols.add(new DBColumnDisplayInfo("accountsetid", "number"));
		return new DBTableModel(cols);
	}

	/**
	 * 账套的缺省参数，每个参数一行新增记录
	 * @param accountsetid
	 * @return
	 */
	public static DBTableModel genSystemParam(String accountsetid) {
		DBTableModel dm = createSystemParamDbmodel();
		for (int i = 0; i < params.length; i++) {
			dm.appendRow();
			// Row i is the row just appended, because the model starts empty; values are set by
			// column name.
			dm.setItemValue(i, "paramcode", params[i][0]);
			dm.setItemValue(i, "paramname", params[i][1]);
			// GL.01 and GL.02 get empty values here.
			dm.setItemValue(i, "paramvalue", params[i][2]);
			// Every row gets the same account set id.
			dm.setItemValue(i, "accountsetid", accountsetid);
		}
		return dm;
	}
}
