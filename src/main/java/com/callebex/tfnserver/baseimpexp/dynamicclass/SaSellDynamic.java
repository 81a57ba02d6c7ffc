/*
 * Finishes an imported sales document once its rows have passed checking. onBeforeCheck stops the
 * import while BusiCheckoutService reports the business side checked out for the account set.
 * onAfterCheck reloads detail and header rows by sell id and completes the header through
 * setMasterData. It then prices each detail through setEntryData with the header's resolved
 * exchange rate. Row amounts accumulate in the shared total and curtotal fields and are written to
 * the header after all rows; details are saved before the header.
 */
package com.callebex.tfnserver.baseimpexp.dynamicclass;

import com.callebex.np.auth.TUserinfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.utils.DecimalHelper;
import com.callebex.sqlserver.sqlapi.SqlSelect;
import com.callebex.sqlserver.sqlhelper.SqlExecHelper;
import com.callebex.tfn.base.tfnhelper.GoodsInfo;
import com.callebex.tfn.base.tfnhelper.NotaxCostHelper;
import com.callebex.tfn.baseserver.billno.BillNoService;
import com.callebex.tfn.baseserver.tfnhelperserver.BusiCheckoutService;
import com.callebex.tfn.baseserver.tfnhelperserver.GoodsService;
import com.callebex.tfn.baseserver.tfnhelperserver.LogicmmHelper;
import com.callebex.tfn.manager.accountset.TAccyearmonthInfo;

import java.sql.Connection;
import java.util.HashMap;

import org.apache.log4j.Category;

/**
 * 销售单
 */
public class SaSellDynamic extends DynamicBaseFaced {
	Category logger = Category.getInstance(SaSellDynamic.class);

	/**
	 * Built on the first getInstance call and reused afterwards, so helper and the two running
	 * totals live on this single shared object.
	 */
	private static SaSellDynamic saselldynamic;
	public static SaSellDynamic getInstance() {
		if(saselldynamic==null)
			saselldynamic = new SaSellDynamic();
		return saselldynamic;
	}
	
	/**
	 * Recreated by every onAfterCheck for the user's account set; both private fillers depend on
	 * it, so it is set before any row is touched.
	 */
	BusiDynamicHelper helper = null;
	/**
	 * Per-call sums of detail amounts in foreign and local currency.
	 */
	private String total;
	private String curtotal;
	@Override
	public void onAfterCheck(Connection con, String pkid, TUserinfo userinfo, HashMap<String, String> pair)
			throws Exception {
		// Reset here because the shared instance keeps these fields between imports; without the
		// reset, earlier sums would be added in.
		total = "";
		curtotal = "";
		helper = new BusiDynamicHelper(con, userinfo.getAccountsetid());
		
		SqlSelect se = new SqlSelect();
		se.table("t_sa_sell_dtl");
	    se.addSelectcolumn("*");
		se.where("sellid", pkid);
		DBTableModel ddm = SqlExecHelper.doSelect(con, se);
		// Details are loaded first, so a document without detail rows returns before the header is
		// completed or anything is saved.
		if(ddm == null || ddm.getRowCount()==0)
			return ;
		
		se = new SqlSelect();
		se.table("t_sa_sell");
	    se.addSelectcolumn("*");
		se.where("sellid", pkid);
		DBTableModel mdm = SqlExecHelper.doSelect(con, se);
		if(mdm == null || mdm.getRowCount()==0)
			return;
		setMasterData(con,0,mdm,userinfo); 
		
		// Taken after setMasterData has filled it, which is "1" when the header had no currency.
		String exchange = mdm.getItemValue(0, "exchange");
		for(int j=0;j<ddm.getRowCount();j++) { 
			setEntryData(j, ddm, con, userinfo,exchange );//回写明细的数量、金额、税额等数据
		}
		// Declares selldtlid as the key with its sequence so doSave can write the updated detail
		// rows.
		ddm.getDBColumnDisplayInfo("selldtlid").setIspk(true); 
		ddm.getDBColumnDisplayInfo("selldtlid").setSeqname("t_sa_sell_dtl_seq");
		SqlExecHelper.doSave(con, ddm, "t_sa_sell_dtl", "t_sa_sell_dtl");
		
		// Written only now, once every detail row has been summed.
		mdm.setItemValue(0, "total", total); 
		mdm.setItemValue(0, "curtotal", curtotal); 
		mdm.getDBColumnDisplayInfo("sellid").setIspk(true);
		mdm.getDBColumnDisplayInfo("sellid").setSeqname("t_sa_sell_seq");
		SqlExecHelper.doSave(con, mdm, "t_sa_sell", "t_sa_sell");
		
	}

	/**
	 * Checks one detail row, derives its quantity and amounts, adds them into total and curtotal
	 * and writes them back into the row. A failed check throws and halts the whole import.
	 */
	private void setEntryData(int row, DBTableModel dm, Connection con, 
			TUserinfo userinfo, String exchange) throws Exception{
		String goodsid = dm.getItemValue(row, "goodsid");
		GoodsInfo goodsinfo = GoodsService.getInfoById(con, userinfo.getAccountsetid(), goodsid);
		String goodsuseunitid = dm.getItemValue(row, "goodsuseunitid");
		String taxrate = dm.getItemValue(row, "taxrate");
		String useprice = dm.getItemValue(row, "useprice");
		String goodsuseqty = dm.getItemValue(row, "goodsuseqty");
		String taxmoney = dm.getItemValue(row, "taxmoney");
		
		if(goodsid==null || goodsid.length()==0)
			throw new Exception("货品编码不能为空！");
		
		if(goodsuseunitid==null || goodsuseunitid.length()==0)
			throw new Exception("使用单位不能为空！");
		// Price and quantity must be positive; tax amount and rate only need to be non-negative.
		if(DecimalHelper.comparaDecimal(useprice, "0")<=0)
			throw new Exception("单价不能为空、零或负数！");
		if(DecimalHelper.comparaDecimal(goodsuseqty, "0")<=0)
			throw new Exception("使用单位数量不能为空、零或负数！");
		if(DecimalHelper.comparaDecimal(taxmoney, "0")<0)
			throw new Exception("税额不能为负数！");
		if(DecimalHelper.comparaDecimal(taxrate, "0")<0)
			throw new Exception("税率不能为负数！");
		// Turns the use-unit quantity into the quantity stored with the unit id from GoodsInfo.
		String goodsqty = helper.calQty(goodsuseunitid, goodsuseqty);
		String unitid = goodsinfo.getUnitid();
		// Example: quantity 4 at price 10 gives money 40.00; at exchange 7, curmoney is 280.00.
		String money = DecimalHelper.multi(goodsuseqty, useprice, 2);
		String curmoney = DecimalHelper.multi(money, exchange, 2);
		// Percent to fraction: 17 becomes 0.170000.
		taxrate = DecimalHelper.multi(taxrate, "0.01", 6);
		
		String costmoney = ""; //不含税金额
		String curtaxmoney = ""; //本币税额
		// NotaxCostHelper derives the untaxed amount from the local amount and the rate, and the
		// difference is the local tax. Dividing by the exchange rate gives the foreign tax back.
		if(taxmoney.length()==0 || taxmoney.equals("0")) { //未填税额时按税率计算
			costmoney = NotaxCostHelper.getNotaxtmoney(curmoney,taxrate);
			curtaxmoney = DecimalHelper.sub(curmoney, costmoney, 2);
			taxmoney = DecimalHelper.divide(curtaxmoney, exchange, 2);
		} else {
			// Example: 2 at exchange 7 gives curtaxmoney 14.00 and costmoney 280.00 - 14.00 =
			// 266.00.
			curtaxmoney = DecimalHelper.multi(taxmoney, exchange, 2); //用户手填税额
			costmoney = DecimalHelper.sub(curmoney, curtaxmoney, 2); //收入 = 本币含税金额 - 本币税额
		}
		// The totals add tax-inclusive amounts.
		total = DecimalHelper.add(total, money, 2); 
		curtotal = DecimalHelper.add(curtotal, curmoney, 2);
		
		dm.setItemValue(row, "goodsqty", goodsqty);
		dm.setItemValue(row, "goodsunitid", unitid);
		dm.setItemValue(row, "money", money); //原币金额
		dm.setItemValue(row, "curmoney", curmoney); //本币金额
		dm.setItemValue(row, "taxmoney", taxmoney); //税额
		dm.setItemValue(row, "curtaxmoney", curtaxmoney); //本币税额
		dm.setItemValue(row, "accountsetid", userinfo.getAccountsetid());

	}
	/**
	 * Fills the header with the user's account set, operator and date and fixed status values, and
	 * looks up names by id. It also sets currency and rate, validates the business date and
	 * replaces the bill number.
	 */
	private void setMasterData(Connection con, int row, DBTableModel dm, 
			TUserinfo userinfo) throws Exception {
		dm.setItemValue(row, "accountsetid", userinfo.getAccountsetid());
		dm.setItemValue(row, "inputmanid", userinfo.getOperatorid());
		dm.setItemValue(row, "credate", userinfo.getOperatedate());
		dm.setItemValue(row, "billtypes", "1");
		dm.setItemValue(row, "usestatus", "0");
		
		String customid = dm.getItemValue(row, "customid");
		// Only the customer id is required; salesman and department ids are looked up as they
		// stand.
		if(customid == null || customid.length() == 0)
			throw new Exception("客户编码不能为空");
		
		dm.setItemValue(row, "customname", helper.getDataById(con, "pub_customer", 
				"customname", "customid", customid));
		
		String salerid = dm.getItemValue(row, "salerid");
		dm.setItemValue(row, "salername", helper.getDataById(con, "pub_employee", "employeename", 
			"employeeid", salerid));

		String deptid = dm.getItemValue(row, "deptid");
		dm.setItemValue(row, "deptname", helper.getDataById(con, "pub_dept_v", "companyname", "companyid", deptid));
		
		String fmid = dm.getItemValue(row, "fmid");
		String exchange = "";
		// Blank currency means the helper's current currency at rate 1; otherwise the rate is
		// looked up for the given currency.
		if(fmid.length()==0) {  
			fmid = helper.getCurFmid(); 
			exchange = "1"; 
		} else
			exchange = helper.getExchange(fmid);
		
		dm.setItemValue(row, "fmid", fmid);  
		dm.setItemValue(row, "exchange", exchange); 
		
		String busidate = dm.getItemValue(row, "busidate");
		if(busidate.length()==0)
			throw new Exception("业务日期必填");
		// Cuts at the first space, so yyyy-MM-dd HH:mm:ss leaves a 10-character yyyy-MM-dd date.
		busidate = busidate.substring(0,busidate.indexOf(" "));
		if(busidate.length() != 10)
			throw new Exception("业务日期的格式为2013-01-01");
		
		String billno = dm.getItemValue(row, "billno");
		// Preserves the imported number as orgbillno before a new one is assigned.
		dm.setItemValue(row, "orgbillno", billno);
		TAccyearmonthInfo info = LogicmmHelper.getInitAccYearMonth(con, busidate, userinfo.getAccountsetid());
		dm.setItemValue(row, "initflag", "1");
		// No period from LogicmmHelper for the date: blank year and month, and numbering uses the
		// user's own period. Otherwise the returned period is stored and used. This class passes
		// "2" as the bill kind.
		if(info == null) { 
			dm.setItemValue(row, "accyear", "");
			dm.setItemValue(row, "accmonth", "");
			dm.setItemValue(row, "billno", BillNoService.getBillNo(con, "2", userinfo.getAccyear(), userinfo.getAccmonth(), userinfo.getAccountsetid()));
		} else {
			String accyear = info.getAccyear();
			String accmonth = info.getAccmonth();
			dm.setItemValue(row, "accyear", accyear);
			dm.setItemValue(row, "accmonth", accmonth);
			dm.setItemValue(row, "billno", BillNoService.getBillNo(con, "2", accyear, accmonth, userinfo.getAccountsetid()));
		}
		
	}
	@Override
	public HashMap<String, String> onBeforeCheck(Connection con, DBTableModel datadm, TUserinfo userinfo) throws Exception {
		
		// Rejects the import when the account set is checked out; otherwise the base class checks
		// run.
		boolean ischeckout = BusiCheckoutService.onCheckBusiOut(con, userinfo.getAccountsetid());
		if(ischeckout)
			throw new Exception("业务系统已经启用，不能导入");
		return super.onBeforeCheck(con, datadm, userinfo);
	}
}
