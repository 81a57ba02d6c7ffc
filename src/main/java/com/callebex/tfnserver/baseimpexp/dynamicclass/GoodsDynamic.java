/*
 * Validates and completes one imported pub_goods row after the import check. onAfterCheck loads
 * the row by pkid and rejects it when a required field is empty or a numeric column starts with
 * "-". It then checks the aux classes and may insert pub_goods_dtl rows, computes isleaf, fills in
 * the lot and batch flags and the basic unit, has the helper check the store and position, stamps
 * status and creator, and saves the model back. The helper and accountsetid fields are set at the
 * start of each onAfterCheck call, and checkLeaf and checkGoodsAux read accountsetid, so both
 * private methods work only after that assignment.
 */
package com.callebex.tfnserver.baseimpexp.dynamicclass;

import com.callebex.np.auth.TUserinfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.sqlserver.sqlapi.SqlInsert;
import com.callebex.sqlserver.sqlapi.SqlInsertColumnvalue;
import com.callebex.sqlserver.sqlapi.SqlSelect;
import com.callebex.sqlserver.sqlapi.SqlapiFactory;
import com.callebex.sqlserver.sqlhelper.SqlExecHelper;
import com.callebex.tfn.baseserver.tfnhelperserver.GoodsService;
import com.callebex.tfn.baseserver.tfnhelperserver.UnitService;
import com.callebex.tpexp.tpserver.server.SequenceService;

import java.sql.Connection;
import java.util.HashMap;

import org.apache.log4j.Category;

public class GoodsDynamic extends DynamicBaseFaced {
	Category logger = Category.getInstance(GoodsDynamic.class);
	private static GoodsDynamic goodsdynamic;

	public static GoodsDynamic getInstance() {
		if (goodsdynamic == null) {
			goodsdynamic = new GoodsDynamic();
		}
		return goodsdynamic;
	}
	/**
	 * Set on each onAfterCheck call for the current account set; they carry no meaning between
	 * calls.
	 */
	BusiDynamicHelper helper = null;
	String accountsetid = null;
	@Override
	public void onAfterCheck(Connection con, String pkid, TUserinfo userinfo,
			HashMap<String, String> pair) throws Exception {
		helper = new BusiDynamicHelper(con, userinfo.getAccountsetid());
		accountsetid = userinfo.getAccountsetid();
		SqlSelect sc = new SqlSelect("pub_goods");
		sc.addSelectcolumn("*");
		sc.where("goodsid", pkid);
		DBTableModel goodsdm = SqlExecHelper.doSelect(con, sc);
		// Unlike hooks that return quietly, a missing goods row stops the import here.
		if (goodsdm == null || goodsdm.getRowCount() == 0) {
			throw new Exception("没有找到对应的数据");
		}
		String goodscode = goodsdm.getItemValue(0, "goodscode");
		// 判断名称必填
		String goodsname = goodsdm.getItemValue(0, "goodsname");
		if (goodsname.length() == 0) {
			throw new Exception("货品名称必填");
		}
		// 判断核算方式必填
		String accmode = goodsdm.getItemValue(0, "accmode");
		if (accmode.length() == 0) {
			throw new Exception("核算方式必填");
		}
		// 处理计量单位
		String units = goodsdm.getItemValue(0, "unitsid");
		if (units.length()==0) {
			throw new Exception("计量单位组必填");
		}
		// negcols and negtitle are matched by index, so any new column needs its title at the same
		// position. The test is only on the text: "-0.5" is rejected, while "0" or an empty value
		// passes.
		String[] negcols ={"LOWESTQTY", "HIGHESTQTY", "SAVEQTY", "SUPRICE","SAPRICE", "SULIMITPRICE", "SALIMITPRICE", "SARATE","SURATE", "SUPRICE", "SAPRICE"};
		String[] negtitle = {"最低库存", "最高库存", "安全库存", "缺省采购价格","缺省销售价格", "采购最高限价", "销售最低限价", "销项税率", "进项税率","缺省采购价格", "缺省销售价格"};
		for (int i = 0; i < negcols.length; i++) {
			String neg = goodsdm.getItemValue(0,negcols[i]);
			if (neg.startsWith("-")){
				throw new Exception(negtitle[i]+"不能为负数");
			}
		}
		String auxname = goodsdm.getItemValue(0, "auxname");
		// These pub_goods_dtl inserts run on the same connection before the goods row is saved
		// below.
		checkGoodsAux(con,pkid,auxname);
		// For example, code "01" gets "0" when "0101" exists in the account set. Parents of this
		// code are not updated here.
		String isleaf = checkLeaf(con,goodscode);
		goodsdm.setItemValue(0, "isleaf",isleaf);
		// 设置批号
		String islot = goodsdm.getItemValue(0, "islot");
		// Any value other than "1", empty included, becomes "0"; isbatch is handled the same way
		// just below.
		if (!"1".equals(islot)) {
			goodsdm.setItemValue(0, "islot", "0");
		}
		String isbatch = goodsdm.getItemValue(0, "isbatch");
		if (!"1".equals(isbatch)) {
			goodsdm.setItemValue(0, "isbatch", "0");
		}
		// 核算方式为4时isbatch必须为1
		if(accmode.equals("4")){
			goodsdm.setItemValue(0, "isbatch", "1");
		}
		// 基本单位
		String[] unit = UnitService.getBasicUnit(con, accountsetid, units);
		if (unit != null) {
			goodsdm.setItemValue(0, "unitid", unit[0]);
		}
		// 处理仓库与货位
		String storeid = goodsdm.getItemValue(0, "storeid");
		String posid = goodsdm.getItemValue(0, "posid");
		helper.checkPos(storeid, posid);
		// 其他信息
		goodsdm.setItemValue(0, "usestatus", "1");
		String date = userinfo.getOperatedate();
		goodsdm.setItemValue(0, "usestatus", "1");
		goodsdm.setItemValue(0, "credate", date);
		goodsdm.setItemValue(0, "inputmanid",userinfo.getOperatorid());
		// goodsid is marked as the key with sequence pub_goods_seq before doSave writes the edited
		// model to pub_goods.
		goodsdm.getDBColumnDisplayInfo("goodsid").setIspk(true);
		goodsdm.getDBColumnDisplayInfo("goodsid").setSeqname("pub_goods_seq");
		SqlExecHelper.doSave(con, goodsdm, "pub_goods", "pub_goods");
	}
	/**
	 * Reads every pub_goods row of the account set and returns "0" at the first other code that
	 * starts with goodscode, else "1". Rows are compared by code, not id, so a row with the same
	 * code is skipped instead of counted as a child.
	 */
	private String checkLeaf(Connection con, String goodscode) throws Exception {
		SqlSelect sc = new SqlSelect("pub_goods");
		sc.addSelectcolumn("*");
		sc.where("accountsetid",accountsetid);
		DBTableModel dm = SqlExecHelper.doSelect(con, sc);
		String isleaf="1";
		for (int j = 0; j < dm.getRowCount(); j++) {
		String curcode = dm.getItemValue(j, "goodscode");
		if (!curcode.equals(goodscode)){
			if (curcode.startsWith(goodscode)) {
				isleaf = "0";
				break;
			}
		}
		}
		return isleaf;
	}
	/**
	 * The imported auxname is required only when the stored goods already has a non-empty auxname.
	 * Each comma-separated name must match at least one pub_goods_auxclass of the account set;
	 * otherwise the error names the whole auxname string.
	 */
	private void checkGoodsAux(Connection con, String goodsid, String auxname) throws Exception {
		// 查看是否指定了辅助属性
		String goodsauxname = GoodsService.getGoodsColValue(con,goodsid,"auxname");
		if (goodsauxname!=null&&goodsauxname.length()>0){
		if (auxname.equals("")||auxname.length()<=0){
			throw new Exception("货品指定了辅助属性大类，导入的信息中没有填写，请填写后再导入。");
		}else{
			// Names are not trimmed, so "A,B" looks up "A" and "B", while "A, B" looks up " B".
			String[] nameinfo = auxname.split(",");
			for (int m = 0; m<nameinfo.length;m++){
				SqlSelect sc = new SqlSelect("pub_goods_auxclass");
				sc.addSelectcolumn("*");
				sc.where("accountsetid",accountsetid);
				sc.where("auxclassname",nameinfo[m]);
				DBTableModel dm = SqlExecHelper.doSelect(con, sc);
				if (dm==null||dm.getRowCount()==0){
					throw new Exception("没有找到辅助属性大类"+auxname);
				}
				String auxclassid = "";
				// A pub_goods_dtl row is inserted only when the name matches exactly one class and
				// the goods has no row for that class yet. A name that matches several classes
				// inserts nothing.
				if (dm.getRowCount()==1){
					auxclassid = dm.getItemValue(0, "auxclassid");
				}
				if (auxclassid!=null&&!"".equals(auxclassid)){
					sc = new SqlSelect("pub_goods_dtl");
					sc.addSelectcolumn("*");
					sc.where("goodsid",goodsid);
					sc.where("auxclassid",auxclassid);
					// Skipping an existing goods and class pair means a rerun adds no duplicate
					// detail rows.
					if (SqlExecHelper.doSelect(con, sc).getRowCount()>0) continue;
					// 创建明细
					SqlInsert in = new SqlInsert();
					in.table("pub_goods_dtl");
					// The new goodsdtlid comes from sequence PUB_GOODS_DTL_SEQ and is the only
					// value inserted with type code 3.
					String seqid = SequenceService.getSequence(con, "PUB_GOODS_DTL_SEQ", "PUB_GOODS_DTL", "goodsdtlid");
					in.addColumnvalue(new SqlInsertColumnvalue("goodsdtlid",seqid, 3));
					in.addColumnvalue(new SqlInsertColumnvalue("goodsid",goodsid, 0));
					in.addColumnvalue(new SqlInsertColumnvalue("auxclassid",auxclassid, 0));
					in.addColumnvalue(new SqlInsertColumnvalue("accountsetid",accountsetid, 0));
					SqlapiFactory.getDefault().execInsert(con, in);
				}
			}
		}
		}
	}
}
