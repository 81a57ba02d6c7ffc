/*
 * Validates and completes chart-of-accounts rows imported into t_gl_account, through one lazily
 * created shared instance. onBeforeCheck loads account-set context into fields: the base currency
 * id, a template flag, indexed account types, extension bindings and an empty unit-to-group cache.
 * onAfterCheck and onAfterImp read those fields, so onBeforeCheck must run first for the same
 * account set. onAfterCheck rereads one written record by id, rejects missing or duplicate values,
 * derives its own columns, inherits columns from the parent code and saves the record. onAfterImp
 * reloads the whole account set, rejects duplicate full names, recomputes leaf flags, pushes
 * parent properties down to children and saves every row.
 */
package com.callebex.tfnserver.baseimpexp.dynamicclass;

import com.callebex.np.auth.TUserinfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.pinyin.PinyinHelper;
import com.callebex.smart.libraries.TTGeneralLibrary;
import com.callebex.sqlserver.sqlapi.SqlSelect;
import com.callebex.sqlserver.sqlapi.SqlUpdate;
import com.callebex.sqlserver.sqlapi.SqlapiFactory;
import com.callebex.sqlserver.sqlhelper.SqlExecHelper;
import com.callebex.tfnserver.common.ForeignMoneyService;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Category;

/**
 * 会计科目导入excel
 */
public class AccountDynamic extends DynamicBaseFaced {
	Category logger = Category.getInstance(BusiUnitsDynamic.class);

	private static AccountDynamic accountdynamic = null;

	/**
	 * Every caller gets the same object, and onBeforeCheck overwrites its cached fields on each
	 * call, so all imports share whatever account-set state was loaded last.
	 */
	public static AccountDynamic getInstance() {
		if (accountdynamic == null) {
			accountdynamic = new AccountDynamic();
		}
		return accountdynamic;
	}

	String curfmid = null; // 科目本位币的id
	/**
	 * Set to "1" when the account set has a non-empty acctrade. In that case onAfterCheck rejects
	 * stage-1 accounts unless their typeflag starts with "70".
	 */
	String isTemplate = "0"; // 标识是否是科目模板

	DBTableModel accounttypedm = null; // 科目类型
	// 计重单位 是否从属于计重单位组
	HashMap<String, String> unitcheckmap = null;
	/**
	 * Holds the t_sys_ext_bind rows for T_GL_ACCOUNT. An empty typeN column in any of these rows
	 * clears extNflag on each checked account.
	 */
	DBTableModel extbindmodel = null; // 扩展绑定

	@Override
	public HashMap<String, String> onBeforeCheck(Connection con,
			DBTableModel datamodel, TUserinfo userinfo) throws Exception {
		// 排序
		datamodel.sort("科目编码:asc");
		curfmid = ForeignMoneyService.getCurFmid(con, userinfo.getAccountsetid());
		// A fresh cache per import keeps unit-group lookups from an earlier account set from being
		// reused.
		unitcheckmap = new HashMap<String, String>();

		isTemplate = getAccountTemplate(con, userinfo.getAccountsetid());
		onLoadAccounttype(con, userinfo.getAccountsetid());
		loadExtbindmodel(con, userinfo.getAccountsetid());
		return null;
	}

	@Override
	public void onAfterCheck(Connection con, String pkid, TUserinfo userinfo,
			HashMap<String, String> pair) throws Exception {
		String accountsetid = userinfo.getAccountsetid();
		SqlSelect select = new SqlSelect("t_gl_account");
		select.addSelectcolumn("*");
		select.where("accountid", pkid);
		// A one-row model of the record already written for pkid. All later reads, writes and the
		// final save use row 0.
		DBTableModel dbmodel = SqlExecHelper.doSelect(con, select);
		String accountcode = dbmodel.getItemValue(0, "accountcode");
		String accountname = dbmodel.getItemValue(0, "accountname");
		String direction = dbmodel.getItemValue(0, "direction");
		String accounttypeid = dbmodel.getItemValue(0, "accounttypeid");

		if (accountcode == null || accountcode.length() == 0) {
			throw new Exception("科目编码不能为空！");
		}
		if (accountname == null || accountname.length() == 0) {
			throw new Exception("科目名称不能为空！");
		}
		if (direction == null || direction.length() == 0) {
			throw new Exception("科目方向不能为空！");
		}
		if (accounttypeid == null || accounttypeid.length() == 0) {
			throw new Exception("科目类型不能为空！");
		}

		// Finds any other record in the same account set with this code. Excluding pkid stops the
		// record from matching itself.
		select = new SqlSelect("t_gl_account");
		select.addSelectcolumn("*");
		select.where("accountsetid", accountsetid);
		select.where("accountcode", "=", accountcode, 1);
		select.where("accountid", "<>", pkid, 0);
		DBTableModel dm = SqlExecHelper.doSelect(con, select);
		if (dm != null && dm.getRowCount() > 0) {
			throw new Exception("科目编码：" + accountcode + " 重复，不能导入！");
		}

		// 根据科目类型，自动填充科目性质
		int[] frs = accounttypedm.searchByindex(new String[] { accounttypeid });
		if (frs == null || frs.length == 0) {
			throw new Exception("没有找到科目类型！");
		} else {
			String isleaf = accounttypedm.getItemValue(frs[0], "isleaf");
			if (!isleaf.equals("1")) {
				throw new Exception("科目类型不是明细，不可用");
			}

			/*
			 * 根据 typeflag 来填充 profitflag：601 至 607 为损益科目。
			 */
			String typeflag = accounttypedm.getItemValue(frs[0], "typeflag");
			String profitflag = "0";// 0 一般科目
			if (typeflag.equals("601") || typeflag.equals("602") || typeflag.equals("603") || typeflag.equals("604") || typeflag.equals("605") || typeflag.equals("606") || typeflag.equals("607")) {
				profitflag = "1";// 1 损益科目
			}

			// The stage is the count of dot-separated segments, e.g. "1001.01.02" gives 3. Java's
			// split drops trailing empty parts, so "1001." gives 1.
			String accountstage = "" + accountcode.split("\\.").length;
			String opcode = dbmodel.getItemValue(0, "opcode");
			if (opcode == null || opcode.length() == 0) {
				// Falls back to the first pinyin letters of the lowercased name, cut to 20
				// characters.
				opcode = PinyinHelper.tranFirstpinyin(accountname.toLowerCase());
				if (opcode.length() > 20) {
					opcode = opcode.substring(0, 20);
				}
			}

			if (isTemplate.equals("1") && accountstage.equals("1") && !typeflag.startsWith("70")) {
				throw new Exception("引入科目模板，不能导入一级非表外科目");
			}

			String fmid = dbmodel.getItemValue(0, "fmid");
			String foreignaccounting = dbmodel.getItemValue(0, "foreignaccounting");
			// The imported fmid survives only when it is non-empty and foreignaccounting is "1".
			// For example, fmid "X" with foreignaccounting "0" still becomes curfmid.
			if (fmid == null || fmid.length() == 0) {
				fmid = curfmid;// 默认是本位币的ID
			}
			if (!foreignaccounting.equals("1")) {
				fmid = curfmid;// 默认是本位币的ID
			}

			String yprofitflag = dbmodel.getItemValue(0, "yprofitflag");
			String dprofitflag = dbmodel.getItemValue(0, "dprofitflag");
			if (yprofitflag.equals("1") && dprofitflag.equals("1")) {
				throw new Exception("本年利润和利润分配标识互斥，不能同时设置");
			}

			// 数量核算：计量单位必须属于所设定的计量单位组
			String unitsid = "";
			String unitid = "";
			String goodsaccounting = dbmodel.getItemValue(0, "goodsaccounting");
			String numberaccounting = dbmodel.getItemValue(0, "numberaccounting");

			// Goods accounting takes precedence: with both goodsaccounting and numberaccounting
			// set to "1", the unit and unit group are cleared.
			if (goodsaccounting.equals("1")) {
				unitsid = "";
				unitid = "";
			} else if (numberaccounting.equals("1")) {
				unitsid = dbmodel.getItemValue(0, "unitsid");
				unitid = dbmodel.getItemValue(0, "unitid");
				// 单位所属的单位组缓存在内存中
				String checkunitsid = null;
				// Each unitid hits t_busi_units_dtl once per import. getUnitsid throws if the unit
				// is missing, and an empty unitsid never matches a found group.
				if (unitcheckmap.containsKey(unitid)) {
					checkunitsid = unitcheckmap.get(unitid);
				} else {
					checkunitsid = getUnitsid(con, unitid);
					unitcheckmap.put(unitid, checkunitsid);
				}
				if (!checkunitsid.equals(unitsid)) {
					throw new Exception("计量单位不属于计量单位组");
				}
			} else {
				unitsid = "";
				unitid = "";
			}
			/*
			 * 扩展实体 typeN 未绑定时，清空对应的 extNflag 标识
			 */
			String typeid = null;
			// Checks slots 1 to 6 for every binding row. If there are no binding rows, no ext flag
			// is cleared.
			for (int row = 0; row < extbindmodel.getRowCount(); row++) {
				typeid = null;
				for (int i = 1; i <= 6; i++) {// ext i
					typeid = extbindmodel.getItemValue(row, "type" + i);// typeid
					if (typeid == null || typeid.length() == 0) {
						dbmodel.setItemValue(0, "ext" + i + "flag", "");
					}
				}
			}

			/*
			 * 导入必须设置 opcode accountstage profitflag fmid unitsid unitid
			 * usestatus
			 */
			String[] cols = { "opcode", "accountstage", "profitflag", "fmid",
					"unitsid", "unitid", "usestatus" };
			String[] values = { opcode, accountstage, profitflag, fmid,
					unitsid, unitid, "1" };
			// Writes the derived values into row 0, forcing usestatus to "1". For stage 2 and
			// above, the inheritance step below overwrites fmid, unitsid, unitid and profitflag
			// again.
			for (int i = 0; i < cols.length; i++) {
				dbmodel.setItemValue(0, cols[i], values[i]);
			}

			// 根据编码规则检查：二级以上，需要和上级一致的列
			if (!accountstage.equals("1")) {
				// The parent code is everything before the last dot, e.g. "1001.01.02" gives
				// "1001.01".
				int idx = accountcode.lastIndexOf(".");
				String lastaccountcode = accountcode.substring(0, idx);
				// Throws when no record with the parent code exists in this account set.
				DBTableModel lastdm = onCheckLastCode(con, lastaccountcode,accountsetid);
				String[] lastcols = {
				"direction", "numberaccounting", "busiaccounting",
						"accounttypeid", "cashflag", "deficit", "journal",
						"fmid", "controlsystem", "unitsid", "unitid",
						"transferexchange", "foreignaccounting",
						"deptaccounting", "companyaccounting",
						"manaccounting", "projectaccounting", "goodsaccounting",
						"ext1flag", "ext2flag", "ext3flag", "ext4flag",
						"ext5flag", "ext6flag", "profitflag", "yprofitflag",
						"dprofitflag" };
				// Copies the parent's values over the listed columns, so a child always matches
				// its parent on direction, type, currency, unit and the accounting flags.
				for (int i = 0; i < lastcols.length; i++) {
					dbmodel.setItemValue(0, lastcols[i], lastdm.getItemValue(0,lastcols[i]));
				}

				String lastisleaf = lastdm.getItemValue(0, "isleaf");
				// When the parent is still a leaf, chechmodifyAddleaf swaps contents. The parent's
				// id then receives the imported values as the leaf, and row 0 takes the parent's
				// values with isleaf "0" before the save below.
				if (lastisleaf.equals("1")) {
					chechmodifyAddleaf(con, dbmodel, lastdm);
				}
			}
			// Marks accountid as the key column before the row is written back to t_gl_account.
			dbmodel.getDBColumnDisplayInfo("accountid").setIspk(true);
			SqlapiFactory.getDefault().saveDbmodel(con, dbmodel, "t_gl_account", null);
		}
	}

	@Override
	public void onAfterImp(Connection con, DBTableModel datadm,
			TUserinfo userinfo) throws Exception {
		String accountsetid = userinfo.getAccountsetid();
		SqlSelect select = new SqlSelect("t_gl_account");
		select.addSelectcolumn("*");
		select.where("accountsetid", accountsetid);
		select.orderAsc("accountcode");
		// Reads every account of the set ordered by code, with rows locked for update until the
		// transaction ends.
		select.setForupdate(true);
		DBTableModel dbmodel = SqlExecHelper.doSelect(con, select);
		for (int row = 0; row < dbmodel.getRowCount(); row++) {
			dbmodel.setdbStatus(row, 2);
		}
		/*
		 * 导入后作二次校验：科目名称不能重复，设置科目性质
		 */
		TTGeneralLibrary.genfullname(dbmodel, "accountcode", "accountname",
				"fullname", "isleaf"); // 根据code，生成fullname，并维护isleaf
		// Each fullname key listing more than one row is a duplicate name, and the first one found
		// aborts the import.
		dbmodel.createIndex(new String[] { "fullname" }); 
		String key = null;
		ArrayList<Integer> list = null;
		Iterator<String> iterator = dbmodel.getIndexmap().keySet().iterator();
		while (iterator.hasNext()) {
			key = iterator.next();
			list = dbmodel.getIndexmap().get(key);

			if (list != null && list.size() > 1) {
				throw new Exception("科目名称：" + key + "重复，无法导入！");
			}
		}
		// Recomputes isleaf over all codes after genfullname, so parents gained during this import
		// become non-leaf.
		TTGeneralLibrary.setAllisleaf(dbmodel, "accountcode", "isleaf"); // 设置所有不为末级的isleaf为0
		
		dbmodel.sort("accountcode:asc");
		// The index is built after sorting, so searchByindex returns positions in the sorted
		// order. Because a code sorts before its own extensions ("1001" before "1001.01"), each
		// parent row is updated before its children read it.
		dbmodel.createIndex(new String[] { "accountcode" }); // 主要是升序后，再建立index
		// ,从这里开始更新dbmodel
		String accountstage = ""; // 科目级次
		String fullname = ""; // 科目全名称
		String isleaf = ""; // 是否明细
		String accountcode = ""; // 科目代码
		String controlsystem = ""; // 控制系统
		String cashflag = ""; // 现金流量选项
		String accounttypeid = ""; // 科目类型
		String usestatus = ""; // 使用状态
		String lastcode = "";
		int idx = -1;
		int[] frs = null;
		String typeflag = "";
		String profitflag = "";
		for (int row = 0; row < dbmodel.getRowCount(); row++) {
			isleaf = dbmodel.getItemValue(row, "isleaf");
			fullname = dbmodel.getItemValue(row, "fullname");
			dbmodel.setItemValue(row, "isleaf", isleaf);
			dbmodel.setItemValue(row, "fullname", fullname);

			// 非明细 科目 ，去掉一些选项
			if (!isleaf.equals("1")) {
				// 非明细科目，清空以下值
				String[] cols = { "busiaccounting", "budgetaccounting",
						"deficit", "deptaccounting", "manaccounting",
						"companyaccounting", "goodsaccounting",
						"projectaccounting", "ext1flag", "ext2flag",
						"ext3flag", "ext4flag", "ext5flag", "ext6flag",
						"foreignaccounting", "numberaccounting", "unitsid",
						"unitid" };
				// Clears the accounting options and units on every non-leaf row, including rows
				// that were not part of this import.
				for (int i = 0; i < cols.length; i++) {
					dbmodel.setItemValue(row, cols[i], "");
				}
			}
			// 设置科目性质 一级科目保持不变 二级以上科目取上级
			accountstage = dbmodel.getItemValue(row, "accountstage");

			// 根据编码规则检查：二级以上，需要和上级一致的列
			if (!accountstage.equals("1")) {
				// 科目性质取上级，无条件取上级的
				accountcode = dbmodel.getItemValue(row, "accountcode");
				// Derives the parent code the same way as in onAfterCheck, e.g. "1001.01" gives
				// "1001".
				idx = accountcode.lastIndexOf(".");
				lastcode = accountcode.substring(0, idx);
				frs = dbmodel.searchByindex(new String[] { lastcode });
				if (frs == null || frs.length == 0) {
					// Every non-first-stage code must have a parent row in the reloaded set.
					throw new Exception("科目：" + accountcode + " 没有找到上级科目！");
				}
				// The parent row's values are read after that row was already processed, so values
				// pass down through several levels in one loop.
				controlsystem = dbmodel.getItemValue(frs[0], "controlsystem");
				accounttypeid = dbmodel.getItemValue(frs[0], "accounttypeid");
				cashflag = dbmodel.getItemValue(frs[0], "cashflag");
				usestatus = dbmodel.getItemValue(frs[0], "usestatus");

				// 根据科目类型，自动填充科目性质
				frs = accounttypedm.searchByindex(new String[] { accounttypeid });
				// The inherited type must exist in the account types loaded by onBeforeCheck,
				// otherwise the whole import fails.
				if (frs == null || frs.length == 0) {
					throw new Exception("没有找到科目类型！");
				} else {
					/*
					 * 根据 typeflag 来填充 profitflag：601 至 607 为损益科目。
					 */
					profitflag = "0";// 0 一般科目
					typeflag = accounttypedm.getItemValue(frs[0], "typeflag");
					if (typeflag.equals("601") || typeflag.equals("602")
							|| typeflag.equals("603")
							|| typeflag.equals("604")
							|| typeflag.equals("605")
							|| typeflag.equals("606")
							|| typeflag.equals("607")) {
						profitflag = "1";// 1 损益科目
					}
					dbmodel.setItemValue(row, "controlsystem", controlsystem);
					dbmodel.setItemValue(row, "accounttypeid", accounttypeid);
					dbmodel.setItemValue(row, "cashflag", cashflag);
					dbmodel.setItemValue(row, "profitflag", profitflag);
					// Example: a parent with usestatus "0" forces "0" onto the child, while a
					// parent with "1" leaves the child's own status.
					if (!usestatus.equals("1")) { // 上级为启用状态时不需要设置
						dbmodel.setItemValue(row, "usestatus", usestatus);
					}
				}
			}
		}
		dbmodel.getDBColumnDisplayInfo("accountid").setIspk(true);
		// Saves every row of the account set, not only the imported ones.
		SqlapiFactory.getDefault().saveDbmodel(con, dbmodel, "t_gl_account", null);
	}

	@Override
	public boolean isOneTransaction() {
		return true;
	}

	/* 工具方法 */
	private void onLoadAccounttype(Connection con, String accountsetid)
			throws Exception {
		SqlSelect select = new SqlSelect("t_gl_accounttype");
		select.addSelectcolumn("*");
		select.where("accountsetid", accountsetid);
		accounttypedm = SqlExecHelper.doSelect(con, select);
		// Indexed by accounttypeid so both checks can find a type row with searchByindex.
		accounttypedm.createIndex(new String[] { "accounttypeid" });
	}

	// 工具方法
	private String getUnitsid(Connection con, String unitid) throws Exception {
		SqlSelect select = new SqlSelect("t_busi_units_dtl");
		select.addSelectcolumn("*");
		select.where("unitid", unitid);
		DBTableModel dm = SqlExecHelper.doSelect(con, select);
		// An unknown unit aborts the row instead of returning an empty group.
		if (dm != null && dm.getRowCount() != 0) {
			return dm.getItemValue(0, "unitsid");
		} else {
			throw new Exception("计量单位不存在");
		}
	}

	// 是否科目模板
	private String getAccountTemplate(Connection con, String accountsetid)
			throws Exception {
		SqlSelect select = new SqlSelect("t_sys_accountset");
		select.addSelectcolumn("*");
		select.where("accountsetid", accountsetid);
		DBTableModel dm = SqlExecHelper.doSelect(con, select);
		if (dm != null && dm.getRowCount() != 0) {
			String acctrade = dm.getItemValue(0, "acctrade");
			// Any non-empty acctrade marks the account set as built from a template. An account
			// set that is not found aborts the import.
			if (acctrade != null && acctrade.length() > 0) {
				return "1";
			} else {
				return "0";
			}
		} else {
			throw new Exception("没有找到账套");
		}
	}

	private void loadExtbindmodel(Connection con, String accountsetid)
			throws Exception {
		SqlSelect select = new SqlSelect("t_sys_ext_bind");
		select.addSelectcolumn("*");
		select.where("accountsetid", accountsetid);
		// The pattern has no wildcards, so it matches the table name itself.
		select.where("tablename", "like", "T_GL_ACCOUNT", 1);
		extbindmodel = SqlExecHelper.doSelect(con, select);
	}

	/**
	 * 检查上级科目编码
	 */
	private DBTableModel onCheckLastCode(Connection con, String lastcode, String accountsetid) throws Exception {
		SqlSelect select = new SqlSelect("t_gl_account");
		select.addSelectcolumn("*");
		select.where("accountsetid", accountsetid);
		select.where("accountcode", "=", lastcode, 1);
		DBTableModel dm = SqlExecHelper.doSelect(con, select);
		// Returns the whole parent record so callers can copy its columns and check isleaf.
		if (dm != null && dm.getRowCount() != 0) {
			return dm;
		} else {
			throw new Exception("没有找到上级科目编码："+lastcode);
		}
	}

	/*
	 * 上级科目原为明细时，交换两条记录的内容：上级记录写入新科目的值并设为明细，
	 * 新科目记录取上级的值并设为非明细。
	 */
	public void chechmodifyAddleaf(Connection con, DBTableModel dbmodel, DBTableModel lastdm) throws Exception {

		String accountid = dbmodel.getItemValue(0, "accountid");
		SqlUpdate update = new SqlUpdate();
		// 这里更新之前，先清空新科目的编码，避免编码重复
		update.table("t_gl_account");
		// This must run before the second update: that update writes this code into the parent
		// record, and the new record still holds the same code until then.
		update.columnvalue("accountcode", "", 1);
		update.where("accountid", accountid);
		SqlapiFactory.getDefault().execUpdate(con, update);
		
		// 所有当前新增字段的值，替换上级的值
		accountid = lastdm.getItemValue(0, "accountid");
		update = new SqlUpdate();
		update.table("t_gl_account");
		String colname = "";
		String v1 = "";
		String v2 = "";
		// For each column except accountid and isleaf, the parent record gets the new value and
		// row 0 gets the parent's value. Only number, varchar and date columns go into the update,
		// but every column is swapped in row 0.
		for (int c = 0; c < lastdm.getColumnCount(); c++) {
			colname = lastdm.getColumnDBName(c);
			if (colname.equalsIgnoreCase("accountid")
					|| colname.equalsIgnoreCase("isleaf")) {
				continue; // 主键和 最后级次，不需要调整
			}
			v1 = dbmodel.getItemValue(0, colname); // 本新增的值
			v2 = lastdm.getItemValue(0, colname); // 上级的值
			if ((dbmodel.getDBColumnDisplayInfo(colname).getColtype())
					.endsWith("number")) {
				// The last argument follows the column type: 0 for number, 1 for varchar, 2 for
				// date.
				update.columnvalue(colname, v1, 0);
			} else if ((dbmodel.getDBColumnDisplayInfo(colname).getColtype())
					.endsWith("varchar")) {
				update.columnvalue(colname, v1, 1);
			} else if ((dbmodel.getDBColumnDisplayInfo(colname).getColtype())
					.endsWith("date")) {
				update.columnvalue(colname, v1, 2);
			}
			dbmodel.setItemValue(0, colname, v2);
		}

		// Completes the swap: the in-memory new record becomes the non-leaf parent, and the stored
		// parent record becomes the leaf.
		dbmodel.setItemValue(0, "isleaf", "0");
		update.columnvalue("isleaf", "1", 0);
		update.where("accountid", accountid);
		SqlapiFactory.getDefault().execUpdate(con, update);
	}
}
