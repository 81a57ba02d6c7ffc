/*
 * Validates one imported t_busi_lot row and writes nothing. onAfterCheck returns quietly when no
 * row has lotid pkid. Otherwise it requires lotno and goodsid, resolves a given factoryname to a
 * factoryid through the helper, requires the goods to have islot "1", and rejects more than one
 * lot with the same lotno and goodsid.
 */
package com.callebex.tfnserver.baseimpexp.dynamicclass;

import com.callebex.np.auth.TUserinfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.sqlserver.sqlapi.SqlSelect;
import com.callebex.sqlserver.sqlhelper.SqlExecHelper;
import com.callebex.tfn.baseserver.tfnhelperserver.GoodsService;

import java.sql.Connection;
import java.util.HashMap;

import org.apache.log4j.Category;

public class LotDynamic extends DynamicBaseFaced {
	Category logger = Category.getInstance(PosDynamic.class);
	private static LotDynamic lotdynamic;
	public static LotDynamic getInstance() {
		if (lotdynamic == null) {
			lotdynamic = new LotDynamic();
			}
		return lotdynamic;
	}
	
	/**
	 * Rebuilt on every call with the current account set id before the factory lookup.
	 */
	BusiDynamicHelper helper = null;
	@Override
	public void onAfterCheck(Connection con, String pkid, TUserinfo userinfo,
			HashMap<String, String> map) throws Exception {
		helper = new BusiDynamicHelper(con, userinfo.getAccountsetid());
		SqlSelect select = new SqlSelect("t_busi_lot");
		select.addSelectcolumn("*");
		select.where("lotid",pkid);
		DBTableModel dm = SqlExecHelper.doSelect(con, select);
		if (dm == null || dm.getRowCount() <=0 ){
			return;
		}
		String lotno = dm.getItemValue(0, "lotno");
		String goodsid = dm.getItemValue(0, "goodsid");
		String factoryname = dm.getItemValue(0, "factoryname");
		if (lotno.length()==0){
			throw new Exception("批号不能为空");
		}
		if (goodsid.length() == 0){
			throw new Exception("货品编码不能为空");
		}
		if (factoryname.length()>0){
			String factoryid = helper.getDataById(con,
					"t_busi_factory", "factoryid", "factoryname", factoryname);
			if (factoryid==null||factoryid.length()==0){
				throw new Exception("指定的生产厂家与数据库不一致");
			}
		}
		//判断是否是批号管理货品
		if (goodsid!=null){
			String islot = GoodsService.getGoodsColValue(con, goodsid, "islot");
			if (!"1".equals(islot)) {
				  throw new Exception("该货品不是批号管理货品，导入失败！");
			}
		}
		//判断批号和货品是否重复
		SqlSelect sqls = new SqlSelect("t_busi_lot");
		sqls.addSelectcolumn("*");
		sqls.where("lotno", lotno);
		sqls.where("goodsid", goodsid);
		DBTableModel dbs = SqlExecHelper.doSelect(con, sqls);
		// The imported row is already stored, so one match is itself and two or more mean a
		// duplicate. This query is not limited to the account set.
		if (dbs.getRowCount()>=2){
			throw new Exception("存在批号和货品都相同的的数据，导入失败！");
		}
	}
}
