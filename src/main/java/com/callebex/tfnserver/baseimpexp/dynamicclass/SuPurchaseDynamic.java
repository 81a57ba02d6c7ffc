/*
 * Completes an imported purchase bill whose header sits in t_su_purchase and whose lines sit in
 * t_su_purchase_dtl, both keyed by purchaseid. Before import, onBeforeCheck blocks the run if
 * BusiCheckoutService reports the account set as started. After import, onAfterCheck reloads
 * header and lines and has setMasterData fill the header with names, currency, exchange,
 * accounting period and a new bill number. setEntryData then checks and prices each line using
 * that exchange. Line sums collected in total and curtotal are written to the header, and the
 * lines are saved before the header.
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
 * 采购导入动态类
 *
 */
public class SuPurchaseDynamic extends DynamicBaseFaced{
	Category logger = Category.getInstance(SuPurchaseDynamic.class);
	private static SuPurchaseDynamic supurdynamic = null;
	/**
	 * Returns one lazily created instance, so helper, total and curtotal are instance state reused
	 * across imports.
	 */
	public static SuPurchaseDynamic getInstance(){
		if(supurdynamic == null){
			supurdynamic = new SuPurchaseDynamic();
		}
		return supurdynamic;
	}
	/**
	 * Built in onAfterCheck for the user's account set; both setters depend on it, so they can
	 * only run after onAfterCheck has assigned it.
	 */
	BusiDynamicHelper helper = null;
	/**
	 * Line sums in the bill's own and local currency; setEntryData adds each line's money and
	 * curmoney to them at scale 2.
	 */
	private String total;
	private String curtotal;

	/**
	 * 在excel最开始导入时启用检查
	 * 当业务系统启用之后，不容许自动导入数据
	 */
	@Override
	public HashMap<String,String> onBeforeCheck(Connection con ,DBTableModel datadm , TUserinfo userinfo)throws Exception {
		// Checked before any rows are processed: a started business system ends the import with an
		// exception.
		boolean ischeckout = BusiCheckoutService.onCheckBusiOut(con, userinfo.getAccountsetid()) ;
		if(ischeckout){
			throw new Exception("业务系统已经启用，不能导入") ;
		}
		return super.onBeforeCheck(con, datadm, userinfo);
	}
	
	
	/**
	 * 对导入的数据加工
	 */
	@Override
	public void onAfterCheck(Connection con ,String pkid,TUserinfo userinfo,HashMap<String,String> pair)throws Exception {
		// Both sums start from empty text on each call, since the shared instance still holds the
		// previous import's values.
		total="";curtotal="";total="";

		//t_su_purchase_dtl
		helper = new BusiDynamicHelper(con , userinfo.getAccountsetid() );
		SqlSelect se = new SqlSelect() ;
		se.table("t_su_purchase_dtl") ;
		se.addSelectcolumn("*") ;
		se.where("purchaseid", pkid) ;
		DBTableModel ddm = SqlExecHelper.doSelect(con, se) ;
		// Missing lines or a missing header end the call quietly with nothing saved.
		if(ddm == null || ddm.getRowCount() == 0){
			//出错 
			return ;
		}
		se = new SqlSelect() ;
		se.table("t_su_purchase") ;
		se.addSelectcolumn("*") ;
		se.where("purchaseid", pkid) ;
		DBTableModel mdm = SqlExecHelper.doSelect(con, se) ;
		if(mdm == null || mdm.getRowCount() == 0){
			//出错 
			return;
		}
		// Must precede the line loop: it sets exchange on header row 0, which is then read and
		// handed to every setEntryData call.
		setMasterData(con ,0,mdm,userinfo) ;
		String exchange = mdm.getItemValue(0, "exchange") ;
		for(int j =0 ;j<ddm.getRowCount();j++){
			setEntryData(j,ddm,con,userinfo,exchange) ;
		}
		ddm.getDBColumnDisplayInfo("purchasedtlid").setIspk(true);
		ddm.getDBColumnDisplayInfo("purchasedtlid").setSeqname("t_su_pruchase_dtl_seq");
		SqlExecHelper.doSave(con, ddm, "t_su_purchase_dtl", "t_su_purchase_dtl") ;
		//update mdm
		mdm.setItemValue(0, "total", total);mdm.setItemValue(0, "curtotal", curtotal);
		mdm.getDBColumnDisplayInfo("purchaseid").setIspk(true);
		mdm.getDBColumnDisplayInfo("purchaseid").setSeqname("t_su_pruchase_seq");
		SqlExecHelper.doSave(con, mdm, "t_su_purchase", "t_su_purchase");
	}
	/**
	 * Works on one line row in place. It checks the required fields, derives goodsqty via calQty,
	 * and takes the unit from the goods record. It then computes money, curmoney, taxes and cost
	 * and adds the line to the running sums.
	 */
	private void setEntryData(int row , DBTableModel dm,Connection con,TUserinfo userinfo,String exchange)throws Exception {
		//重要数据
		/**
		 * 1.goodsid --> goodsinfo 计算最小单位 
		 * 2.useunit  useprice qty     taxrate taxmoney
		 * 
		 */
		String goodsid = dm.getItemValue(row, "goodsid");
		//可选信息
		String storeid = dm.getItemValue(row, "storeid") ;
		String goodsname = dm.getItemValue(row, "goodsname");
		GoodsInfo goodsinfo = GoodsService.getInfoById(con, userinfo.getAccountsetid(), goodsid);
		String goodsuseunitid = dm.getItemValue(row, "goodsuseunitid");
		String taxrate = dm.getItemValue(row, "taxrate") ;
		String useprice =dm.getItemValue(row, "useprice");
		String goodsuseqty =dm.getItemValue(row, "goodsuseqty") ;
		String taxmoney = dm.getItemValue(row,"taxmoney") ;
		if(goodsid==null||goodsid.length()==0){
			throw new Exception("货品编码不能为空！") ;
		}
		if(goodsuseunitid==null||goodsuseunitid.length()==0){
			throw new Exception("使用单位不能为空！") ;
		}
		// Price and use quantity must be positive, while tax rate and tax amount need only be
		// non-negative, so zero tax is allowed and leads to the derived-tax path below.
		if(DecimalHelper.comparaDecimal(useprice, "0")<=0){
			throw new Exception("单价不能为空、零或负数！") ;
		}
		if(DecimalHelper.comparaDecimal(taxrate, "0")<0){
			throw new Exception("税率不能为负数！") ;
		}
		if(DecimalHelper.comparaDecimal(goodsuseqty, "0")<=0){
			throw new Exception("使用单位数量不能为空、零或负数！") ;
		}
		if(DecimalHelper.comparaDecimal(taxmoney,"0")<0){
			throw new Exception("税额不能为负数！") ;
		}
		//接下来的 qty / money /curmoney / taxmoney /curtaxmoney /costmoney 
		String goodsqty = helper.calQty(goodsuseunitid, goodsuseqty) ;
		String unitid = goodsinfo.getUnitid() ;
		String money = DecimalHelper.multi(goodsuseqty, useprice, 2) ;
		String curmoney = DecimalHelper.multi(money,exchange, 2) ;
		// Only the local copy of taxrate is rescaled with 0.01; the row's taxrate column keeps the
		// imported value.
		taxrate = DecimalHelper.multi(taxrate, "0.01", 6) ;
		
		String costmoney= "" ;
		String costprice = "" ;
		String curtaxmoney = "" ;
		// If no tax amount was imported (empty or the exact text "0"), NotaxCostHelper splits
		// curmoney into cost and tax, and taxmoney is worked back by dividing by exchange.
		// Otherwise the imported taxmoney is multiplied by exchange and the cost is curmoney minus
		// it. Text like "0.00" fails equals("0") and goes to the else path.
		if(taxmoney.length()==0||taxmoney.equals("0")){
			costmoney = NotaxCostHelper.getNotaxtmoney(curmoney, taxrate) ;
			 // In both paths the unit cost is computed against goodsqty from calQty, to ten
			 // decimal places.
			 costprice = DecimalHelper.divide(costmoney, goodsqty, 10) ;
			 curtaxmoney = DecimalHelper.sub(curmoney, costmoney, 2) ;
			 taxmoney = DecimalHelper.divide(curtaxmoney, exchange, 2) ;
		}else{
			curtaxmoney = DecimalHelper.multi(taxmoney, exchange, 2) ;
			costmoney = DecimalHelper.sub(curmoney, curtaxmoney, 2) ;
			costprice = DecimalHelper.divide(costmoney, goodsqty,10) ;
		}
		
		total = DecimalHelper.add(total, money,2) ;
		curtotal = DecimalHelper.add(curtotal, curmoney,2) ;
		dm.setItemValue(row, "goodsqty", goodsqty) ;
		dm.setItemValue(row, "goodsunitid", unitid) ;
		dm.setItemValue(row, "money", money) ;
		dm.setItemValue(row, "curmoney", curmoney) ;
		dm.setItemValue(row, "taxmoney", taxmoney) ;
		dm.setItemValue(row, "curtaxmoney", curtaxmoney) ;
		dm.setItemValue(row, "costmoney", costmoney) ;
		dm.setItemValue(row, "costprice", costprice) ;
		dm.setItemValue(row, "accountsetid", userinfo.getAccountsetid()) ;
	}
	/**
	 * Fills the header row: account set, operator and operate date from userinfo, fixed billtypes,
	 * usestatus and initflag values, and looked-up supplier, buyer and department names. It also
	 * sets currency and exchange, the accounting period and the bill number. A missing supplyid or
	 * busidate aborts the import.
	 */
	private void setMasterData(Connection con ,int row,DBTableModel dm ,TUserinfo userinfo)throws Exception{
		dm.setItemValue(row, "accountsetid", userinfo.getAccountsetid());
		dm.setItemValue(row, "inputmanid", userinfo.getOperatorid()) ;
		dm.setItemValue(row, "credate", userinfo.getOperatedate()) ;
		dm.setItemValue(row, "billtypes", "1") ;
		dm.setItemValue(row, "usestatus", "0") ;
		String supplyid = dm.getItemValue(row, "supplyid") ;
		if(supplyid == null || supplyid.length()==0){
			throw new Exception("供应商编码不能为空！") ;
		}
		//根据supplyid设置supplyname 
		dm.setItemValue(row, "supplyname", helper.getDataById(con, "pub_supplyer", "supplyname", "supplyid", supplyid)) ;
		//buyername
		String buyerid = dm.getItemValue(row, "buyerid") ;
		dm.setItemValue(row, "buyername",  helper.getDataById(con, "pub_employee", "employeename", "employeeid", buyerid)) ;
		//部门
		String deptid = dm.getItemValue(row, "deptid") ;
		dm.setItemValue(row, "deptname", helper.getDataById(con,"pub_dept_v","companyname","companyid",deptid)) ;
		//fmid  exchange 
		String fmid = dm.getItemValue(row, "fmid") ;
		String exchange = "" ;
		// No currency given means the current one from helper at a fixed exchange of "1"; a given
		// fmid gets its rate from getExchange.
		if(fmid.length() == 0){
			fmid= helper.getCurFmid() ;
			exchange="1" ;
		}else{
			exchange = helper.getExchange(fmid) ;
		}
		dm.setItemValue(row, "fmid", fmid) ;
		dm.setItemValue(row, "exchange", exchange);
		//init --> accyear accmonth && billno
		String busidate = dm.getItemValue(row, "busidate") ;
		if(busidate.length() == 0){
			throw new Exception("业务日期必填") ;
		}
		// Only the date part before the first space is kept, and it must be ten characters, e.g.
		// "2013-01-01 10:00:00" gives "2013-01-01". Text without a space makes substring fail,
		// since indexOf returns -1.
		busidate = busidate.substring(0,busidate.indexOf(" "));
		if(busidate.length() != 10){
			throw new Exception("业务日期的格式为2013-01-01") ;
		}
		String billno = dm.getItemValue(row, "billno") ;
		// billno is replaced below, so the imported value is copied to orgbillno first.
		dm.setItemValue(row, "orgbillno", billno);
		TAccyearmonthInfo info = LogicmmHelper.getInitAccYearMonth(con,busidate,userinfo.getAccountsetid());
		dm.setItemValue(row, "initflag", "1");
		// Without an initial period for busidate, accyear and accmonth are cleared and the number
		// is drawn for the user's current period; with one, it is drawn for that period. Both
		// calls pass type "1", where the invoice import passes "5".
		if(info == null){
			dm.setItemValue(row, "accyear", "");dm.setItemValue(row, "accmonth", "");
			dm.setItemValue(row, "billno", BillNoService.getBillNo(con,"1",userinfo.getAccyear(),userinfo.getAccmonth(),userinfo.getAccountsetid()));
		}else{
			String accyear = info.getAccyear();
			String accmonth = info.getAccmonth();
			dm.setItemValue(row, "accyear", accyear);dm.setItemValue(row, "accmonth", accmonth);
			dm.setItemValue(row, "billno", BillNoService.getBillNo(con,"1",accyear,accmonth,userinfo.getAccountsetid()));
		}		
	}
}
