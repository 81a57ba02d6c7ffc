/*
 * Imports one stock opening-balance row, identified by pkid. It reloads the row from T_ST_IO_INIT
 * and validates quantity, goods, store, aux attribute, lot and position. It rejects a second row
 * with the same store, position, goods, aux code and lot. It then has genStIn generate, approve
 * and register an inbound document, fills the audit and accounting-period columns, and has
 * genSKInit write a t_sk_rem_init row when a price is present. Finally it saves the row back.
 * onBeforeCheck refuses the whole import once business checkout reports the system started.
 */
package com.callebex.tfnserver.baseimpexp.dynamicclass;

import com.callebex.np.auth.TUserinfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.utils.DecimalHelper;
import com.callebex.sqlserver.sqlapi.SqlInsert;
import com.callebex.sqlserver.sqlapi.SqlInsertColumnvalue;
import com.callebex.sqlserver.sqlapi.SqlSelect;
import com.callebex.sqlserver.sqlapi.SqlapiFactory;
import com.callebex.sqlserver.sqlhelper.SqlExecHelper;
import com.callebex.tfn.base.tfnhelper.GoodsInfo;
import com.callebex.tfn.baseserver.tfnhelperserver.BusiCheckoutService;
import com.callebex.tfn.baseserver.tfnhelperserver.GoodsService;
import com.callebex.tfn.baseserver.tfnhelperserver.LogicmmHelper;
import com.callebex.tfn.baseserver.tfnhelperserver.NpbusiCreateBatchHlp;
import com.callebex.tfn.baseserver.tfnhelperserver.StioDbHelper;
import com.callebex.tfn.manager.accountset.TAccyearmonthInfo;
import com.callebex.tpexp.tpserver.server.SequenceService;

import java.sql.Connection;
import java.util.HashMap;

import org.apache.log4j.Category;

public class StInitDynamic extends DynamicBaseFaced{
	Category logger = Category.getInstance(StInitDynamic.class);
	
	private static StInitDynamic stinitdynamic = null;
	
	/**
	 * Creates one shared instance on first call, so the helper, goodsinfo and accountsetid fields
	 * belong to that single object and are replaced by every onAfterCheck call.
	 */
	public static StInitDynamic getInstance(){
		if(stinitdynamic == null){
			stinitdynamic = new StInitDynamic();
		}
		return stinitdynamic;
	}
	

	//辅助操作类
	BusiDynamicHelper helper = null;
	
	//后缀选定商品
	GoodsInfo goodsinfo = null;
	String accountsetid = null;
	@SuppressWarnings("null")
	@Override
	public void onAfterCheck(Connection con, String pkid,
			TUserinfo userinfo, HashMap<String, String> pair) throws Exception {
		// The helper is rebuilt per call with this connection and account set, so checkAux,
		// checkLot and checkPos below work against the current row's account set.
		helper = new BusiDynamicHelper(con,userinfo.getAccountsetid());
		
		accountsetid = userinfo.getAccountsetid();
	    
		SqlSelect se = null;
		DBTableModel dm = null;
		
		se = new SqlSelect();
		se.table("T_ST_IO_INIT");
		se.addSelectcolumn("*");
		se.where("accountsetid", userinfo.getAccountsetid());
		se.where("INITID",pkid);
		dm = SqlExecHelper.doSelect(con, se);
		// A pkid with no matching row in this account set returns quietly: no document is
		// generated and nothing is saved.
		if(dm == null || dm.getRowCount() == 0 ){
			return ;
		}
		
		String storeid = dm.getItemValue(0, "storeid");
		String posid = dm.getItemValue(0, "posid");
		String goodsid = dm.getItemValue(0, "goodsid");
		String goodsauxcode = dm.getItemValue(0,"goodsauxcode");
		String lotid = dm.getItemValue(0,"lotid"); 
		String goodsqty = dm.getItemValue(0,"GOODSQTY");
		
		
		// goodsinfo supplies the lot flag passed to checkLot further down.
		goodsinfo = GoodsService.getInfoById(con,accountsetid,goodsid);
		
		// Compares as decimals, so "0" and "-1.5" are rejected while "0.001" passes.
		if(DecimalHelper.comparaDecimal(goodsqty,"0") <=0) {
			throw new Exception("基本单位数量必须大于0。");
		}
		
		
		//基础校验
		if(goodsid==null || goodsid.length()==0){
			throw new Exception("货品不能为空");
		}
		if(storeid==null || storeid.length()==0){
			throw new Exception("仓库不能为空");
		}
		
		//根据辅助属性编码,取辅助属性名称，并赋值。
		String auxname = helper.checkAux(goodsid,goodsauxcode);
		// The aux name is written into the row so both the final save and genSKInit's goodsauxname
		// column carry it.
		dm.setItemValue(0, "goodsauxname", auxname);
		
		helper.checkLot(goodsid,lotid,goodsinfo.getIslot());
		
		//根据入多层库，不入多层库设置仓库货位	
		 helper.checkPos(storeid,posid);
		
		//取货品的基本单位
		String goodsunitid = GoodsService.getGoodsColValue(con,goodsid,"unitid");
		// The base unit is stored on the row because genSKInit reads goodsunitid from it.
		dm.setItemValue(0, "goodsunitid", goodsunitid);

		// Looks for a duplicate by store and goods, and also by position only when posid is
		// non-empty.
		SqlSelect sql = new SqlSelect("T_ST_IO_INIT");
		sql.addSelectcolumn("*");
		sql.where("storeid", storeid);
		if(posid.length()!=0) sql.where("posid", posid);
		sql.where("goodsid", goodsid);
		// A blank aux code or lot is matched as IS NULL, built by passing "goodsauxcode is null
		// and 1" = "1" through where. A blank lot therefore only collides with rows whose lot is
		// null.
		if(goodsauxcode!=null && !"".equals(goodsauxcode))
			sql.where("goodsauxcode", "=", goodsauxcode, 1);
		else
			sql.where("goodsauxcode is null and 1", "1");
		if(lotid!=null && !"".equals(lotid))
			sql.where("lotid", lotid);
		else
			sql.where("lotid is null and 1", "1");
		// Excludes the row being imported so it is never counted as its own duplicate.
		sql.where("initid","!=", pkid, 0);
		
		DBTableModel db = SqlExecHelper.doSelect(con, sql);
		if(db.getRowCount()>0)
			throw new Exception("相同仓库、货位、货品、货品辅助属性、批号的信息已存在，不能导入。");
		
		//生成单据
		String batchid = genStIn(con,dm,userinfo);
		dm.setItemValue(0, "accountsetid", userinfo.getAccountsetid());
		dm.setItemValue(0, "usestatus", "1");
		// The operate date serves both as the creation date and as the input for finding the
		// initial accounting period.
		String date = userinfo.getOperatedate();
		dm.setItemValue(0, "credate", date); //标识业务期初创建日期
		dm.setItemValue(0, "inputmanid",userinfo.getOperatorid()); //标识业务期初创建操作员
		TAccyearmonthInfo info = null;
		// A failed period lookup is logged but not rethrown, so the import continues with empty
		// accyear and accmonth.
		try{
			info = LogicmmHelper.
			getInitAccYearMonth(con,date, userinfo.getAccountsetid());
		}catch (Exception e) {
			e.printStackTrace();
			logger.error(e.getMessage());
		}
		if(info==null){
			dm.setItemValue(0, "accyear", "");
			dm.setItemValue(0, "accmonth", "");
		}else{
			String accyear = info.getAccyear();
			String accmonth = info.getAccmonth();
			dm.setItemValue(0, "accyear", accyear);
			dm.setItemValue(0, "accmonth", accmonth);
		}
		//生成库存期初
		genSKInit(con,dm,userinfo,batchid);
		// Sets INITID as the key column with sequence t_st_io_init_seq before doSave writes the
		// row to T_ST_IO_INIT.
		dm.getDBColumnDisplayInfo("INITID").setIspk(true);
		dm.getDBColumnDisplayInfo("INITID").setSeqname("t_st_io_init_seq");
		SqlExecHelper.doSave(con, dm, "T_ST_IO_INIT", "T_ST_IO_INIT");
		
	}
	
	
	/**
	 * Creates a batch id from the operator, comefrom "0" and the init id. It then generates and
	 * approves the inbound document for that source. Last, it finds the t_st_io_doc row with the
	 * same comefrom and sourceid and registers it with keepin under the operate date. Registration
	 * is skipped when no document is found. The batch id is returned for genSKInit.
	 */
	private String genStIn(Connection con,DBTableModel dm,TUserinfo userinfo)throws Exception{
		String id = dm.getItemValue(0, "initid");
		String batchid = "";
		batchid = NpbusiCreateBatchHlp.createBatchID(con, userinfo, 
				userinfo.getOperatorid(), "0", id);
		StioDbHelper.genStin(con, "0", id,userinfo); //入口单据生成

		// Approval must follow generation because it acts on the document just created for this
		// init id.
		StioDbHelper.AppStIo(con, "0", id, true);//入口单据审核

		//门店登记 单据登记
		SqlSelect sqlse = new SqlSelect("t_st_io_doc");
		sqlse.addSelectcolumn("*");
		sqlse.where("comefrom", "0");
		sqlse.where("sourceid", id);
		DBTableModel dbtable = null;
		dbtable = SqlExecHelper.doSelect(con, sqlse);
		if(dbtable.getRowCount()>0){
			String inoutid = dbtable.getItemValue(0, "inoutid");
			String credate = userinfo.getOperatedate();
			StioDbHelper.keepin(con, userinfo, inoutid, credate);
		}
		return batchid;
	}
	/**
	 * With a null or empty price this returns at once, leaving isskflag and remid unset on the
	 * row.
	 */
	private void genSKInit(Connection con, DBTableModel dm, 
			TUserinfo userinfo,String batchid) throws Exception{
		String price = dm.getItemValue(0, "price");
		if(price==null || price.equals("")) return;
		
		SqlInsert in = new SqlInsert();
		in.table("t_sk_rem_init");
		// The new remid is also written back to the init row at the end, linking the two records.
		String seqid = SequenceService.getSequence(con, "t_sk_rem_init_seq", "t_sk_rem_init","remid");
		in.addColumnvalue(new SqlInsertColumnvalue("remid",seqid,3));
		
		in.addColumnvalue(new SqlInsertColumnvalue("accountsetid", userinfo.getAccountsetid(),0));
		in.addColumnvalue(new SqlInsertColumnvalue("accyear",dm.getItemValue(0, "accyear"),0));
		in.addColumnvalue(new SqlInsertColumnvalue("accmonth",dm.getItemValue(0, "accmonth"),0));
		in.addColumnvalue(new SqlInsertColumnvalue("goodsid",dm.getItemValue(0, "goodsid"),0));
		in.addColumnvalue(new SqlInsertColumnvalue("storeid",dm.getItemValue(0, "storeid"),0));
		in.addColumnvalue(new SqlInsertColumnvalue("batchid",batchid,0));
		in.addColumnvalue(new SqlInsertColumnvalue("goodsunitid",dm.getItemValue(0, "goodsunitid"),0));
		in.addColumnvalue(new SqlInsertColumnvalue("goodsauxname",dm.getItemValue(0, "goodsauxname"),1));
		in.addColumnvalue(new SqlInsertColumnvalue("goodsauxcode",dm.getItemValue(0, "goodsauxcode"),1));
		in.addColumnvalue(new SqlInsertColumnvalue("sourceid",dm.getItemValue(0, "initid"),0));
		String goodsqty = dm.getItemValue(0, "goodsqty");
		// Money is quantity times price at two decimals, for example 4 × 2.5 gives 10.00.
		String money = DecimalHelper.multi(goodsqty, price, 2);
		
		in.addColumnvalue(new SqlInsertColumnvalue("beginqty",goodsqty,0));
		in.addColumnvalue(new SqlInsertColumnvalue("price",price,0));
		in.addColumnvalue(new SqlInsertColumnvalue("beginmoney",money,0));
		SqlapiFactory.getDefault().execInsert(con, in);
		
		
		// These values are set on dm before the caller's doSave, so the saved init row records the
		// stock-init link.
		dm.setItemValue(0, "isskflag","1");
		dm.setItemValue(0, "remid",seqid);
	}
	
	
	
	/**
	 *导入前的操作
	 */
	@Override
	public HashMap<String, String> onBeforeCheck(Connection con, 
			DBTableModel datadm, TUserinfo userinfo) throws Exception {
		
	    // The checkout test runs before any row is processed, so an active business system rejects
	    // the whole import; otherwise the base class check applies.
	    boolean ischeckout = BusiCheckoutService.onCheckBusiOut(con,
	                                         					userinfo.getAccountsetid());
	    if(ischeckout){
	    	 throw new Exception("业务系统已经启用，不能导入");
	    }
		return super.onBeforeCheck(con, datadm, userinfo);
	}
	
}
