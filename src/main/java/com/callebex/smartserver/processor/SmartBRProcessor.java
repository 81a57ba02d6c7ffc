/*
 * Adds before-save and before-delete checks to a master/detail document processor. A save fails
 * when the master's accyear and accmonth are in a period that BusiCheckoutService reports as
 * checked out for the user's account set. Subclasses can turn on per-row lot and batch checks by
 * overriding ischecklot or ischeckbatch, and can rename the columns those checks read through the
 * get...Colname methods. Both delete hooks load the master row by key and account set with a
 * for-update read, and refuse the delete in a checked-out period. Table and column names taken
 * from request command 1 must pass checkIdentifier before they go into a select.
 */
package com.callebex.smartserver.processor;

import com.callebex.np.auth.TUserinfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.sqlserver.sqlapi.SqlSelect;
import com.callebex.sqlserver.sqlhelper.SqlExecHelper;
import com.callebex.tfn.baseserver.tfnhelperserver.BusiCheckoutService;
import com.callebex.tfn.baseserver.tfnhelperserver.GoodsService;

import java.sql.Connection;

import org.apache.log4j.Category;

/**
 * 总单明细保存处理器，校验业务期间是否结账及批号、批次
 */
public  class SmartBRProcessor extends  SmartMDSaveProcessor {
	Category logger = Category.getInstance(getClass());

	protected void onSaveBefore(Connection con, TUserinfo userinfo, ClientRequest req,
			ServerResponse resp, DBTableModel masterdbmodel,DBTableModel detaildbmodel,ParamCommand pc) throws Exception {
		// The superclass checks run first, and the period is read from master row 0 only.
		super.onSaveBefore(con, userinfo, req,resp, masterdbmodel,detaildbmodel,pc);
		
		// 业务期间结账判断
		String accyear = masterdbmodel.getItemValue(0, "accyear");
		String accmonth = masterdbmodel.getItemValue(0, "accmonth");
		boolean ischeckout = BusiCheckoutService.onCheckOut(con, accyear, accmonth,userinfo.getAccountsetid());
		if(ischeckout){
			throw new Exception("业务期间"+accyear+"年"+accmonth+"月已经结账，不能保存数据");
		}
					
		// Both checks are off in this class; each needs a subclass override that returns true.
		if (ischecklot()){ //批号 lotid	
			checklot(con,userinfo,detaildbmodel);
		}
		if(ischeckbatch()){//批次 batchid
			checkbatch(con,userinfo,detaildbmodel);
		}
		
	}
	
	/**
	 * 是否校验批号
	 * @return
	 */
	protected boolean ischecklot(){
		return false;
	}
	
	/**
	 * 是否校验批次
	 * @return
	 */
	protected boolean ischeckbatch(){
		return false;
	}
	
	/**
	 * 按货品是否指定批号校验明细的批号
	 * @param con
	 * @param userinfo
	 * @param detaildbmodel
	 * @throws Exception
	 */
	protected void checklot(Connection con,TUserinfo userinfo,DBTableModel detaildbmodel) throws Exception{
		
		int count = detaildbmodel.getRowCount();
		if(count<=0)return;
		String goodsid="";
		String lotid = "";
		String islot = "";
		String goodsname="";
		
		// An empty goods column name turns the lot check off for every row.
		if(getGoodsColname().equals("")){
			return;
		}
		
		for(int i=0;i<count;i++){
			 // Each row costs two GoodsService lookups, which run even when the lot column name is
			 // empty and no comparison follows. A goods item whose islot is "1" needs a lot, and
			 // any other islot value forbids one, so islot "0" with lotid "A1" throws. The first
			 // failing row ends the check, and its goods name appears in the message.
			 goodsid = detaildbmodel.getItemValue(i, getGoodsColname());
			 islot = GoodsService.getGoodsColValue(con, goodsid, "islot");
			 goodsname = GoodsService.getGoodsColValue(con, goodsid, "goodsname");			 
			 
			// 判断是否指定批号
			if(getLotColname().length()>0){
				lotid = detaildbmodel.getItemValue(i, getLotColname());
				if("1".equals(islot)){
				 if(lotid==null||lotid.length()==0){
					 throw new Exception("货品:"+goodsname+"的属性为指定批号，批号不能为空");
				 }
				}else{
				 if(lotid!=null&&lotid.length()>0){
					 throw new Exception("货品:"+goodsname+"的属性为不指定批号，请清空批号");
				 }
				}				
			}
			
		}
		
		
	}

	protected void checkbatch(Connection con,TUserinfo userinfo,DBTableModel detaildbmodel) throws Exception{

		int count = detaildbmodel.getRowCount();
		if(count<=0)return;
		String goodsid="";
		String batchid = "";
		String isbatch = "";
		String goodsname="";
		
		if(getGoodsColname().equals("")){
			return;
		}
		
		for(int i=0;i<count;i++){
			 // Applies the same rule as checklot, using isbatch and the batch column: isbatch "1"
			 // requires a batchid, and any other value requires it to be empty.
			 goodsid = detaildbmodel.getItemValue(i, getGoodsColname());
			 isbatch = GoodsService.getGoodsColValue(con, goodsid, "isbatch");
			 goodsname = GoodsService.getGoodsColValue(con, goodsid, "goodsname");			 
			 
			// 判断是否指定批次
			if(getBatchColname().length()>0){
				batchid = detaildbmodel.getItemValue(i, getBatchColname());
				if("1".equals(isbatch)){
				 if(batchid==null||batchid.length()==0){
					 throw new Exception("货品:"+goodsname+"的属性为指定批次，批次不能为空");
				 }
				}else{
				 if(batchid!=null&&batchid.length()>0){
					 throw new Exception("货品:"+goodsname+"的属性为不指定批次，请清空批次");
				 }
				}
				
			}
			 
		}
		
		
	}	
	protected String getLotColname(){
		return "lotid";
	}
	
	protected String getGoodsColname(){
		return "goodsid";
	}
	
	protected String getBatchColname(){
		return "batchid";
	}
	
	protected void onDeleteDetailBefore(Connection con, TUserinfo userinfo,
			ClientRequest req,ServerResponse resp, String detailid,ParamCommand pc) throws Exception {
		super.onDeleteDetailBefore(con, userinfo, req, resp, detailid, pc);
		// Command 1 of the request carries the master and detail tables and their key columns. The
		// master key is read from the detail row being deleted; the request's masterpkid is used
		// only when that row is not found.
		ParamCommand pcd = (ParamCommand) req.commandAt(1);
		String masterpkcolname = pcd.getValue("masterpkcolname");
		String mastertable = pcd.getValue("mastertable");
		// All four names are placed into SQL text, so each must pass checkIdentifier before the
		// selects are built.
		checkIdentifier(masterpkcolname);
		checkIdentifier(mastertable);
		checkIdentifier(pcd.getValue("detailtable"));
		checkIdentifier(pcd.getValue("detailpkcolname"));
		SqlSelect sd = new SqlSelect(pcd.getValue("detailtable"));
		sd.addSelectcolumn(masterpkcolname);
		sd.where(pcd.getValue("detailpkcolname"), detailid);
		DBTableModel dd = SqlExecHelper.doSelect(con,sd);
		String masterpkid = dd.getRowCount()>0 ? dd.getItemValue(0, masterpkcolname) : pcd.getValue("masterpkid");
		
		SqlSelect se = new SqlSelect();
		
		se.table(mastertable);
		
		se.where(masterpkcolname, masterpkid);
		se.addSelectcolumn("*");
		// Because the master is also filtered on the user's accountsetid, a master that belongs to
		// another account set is reported as not found.
		se.where("accountsetid",userinfo.getAccountsetid());
		// The master row is requested with a for-update read before its period is checked.
		se.setForupdate(true);
		DBTableModel dm = SqlExecHelper.doSelect(con,se);
		
		// A null or empty result throws, and the message names the key that was looked up.
		if(dm==null||dm.getRowCount()==0){
			throw new Exception("找不到"+masterpkid+"对应的总单");
		}
		String accyear = dm.getItemValue(0, "accyear");
		String accmonth = dm.getItemValue(0, "accmonth");
		boolean ischeckout = BusiCheckoutService.onCheckOut(con, accyear, accmonth,userinfo.getAccountsetid());
		if(ischeckout){
			throw new Exception("总单业务期间"+accyear+"年"+accmonth+"月已经结账，不能删除明细");
		}		
		
		
	}

	protected void onDeleteMasterBefore(Connection con, TUserinfo userinfo,
			ClientRequest req,ServerResponse resp, String masterpkid,ParamCommand pc) throws Exception {
		super.onDeleteMasterBefore(con, userinfo, req, resp, masterpkid, pc);
		
		// Unlike the detail hook, this one takes the master key straight from its parameter and
		// checks only the master table and key column names.
		ParamCommand pcd = (ParamCommand) req.commandAt(1);
		String masterpkcolname = pcd.getValue("masterpkcolname");
		
		String mastertable = pcd.getValue("mastertable");
		checkIdentifier(masterpkcolname);
		checkIdentifier(mastertable);
		
		SqlSelect se = new SqlSelect();
		
		se.table(mastertable);
		
		se.where(masterpkcolname, masterpkid);
		se.addSelectcolumn("*");
		se.where("accountsetid",userinfo.getAccountsetid());
		se.setForupdate(true);
		DBTableModel dm = SqlExecHelper.doSelect(con,se);
		
		if(dm==null||dm.getRowCount()==0){
			throw new Exception("找不到"+masterpkid+"对应的总单");
		}
		String accyear = dm.getItemValue(0, "accyear");
		String accmonth = dm.getItemValue(0, "accmonth");
		boolean ischeckout = BusiCheckoutService.onCheckOut(con, accyear, accmonth,userinfo.getAccountsetid());
		if(ischeckout){
			throw new Exception("单据业务期间"+accyear+"年"+accmonth+"月已经结账，不能删除单据");
		}		
		
	
	}

	/**
	 * 校验表名、列名只由标识符字符组成
	 * @param name
	 * @throws Exception
	 */
	private static void checkIdentifier(String name) throws Exception {
		// A null or empty name throws.
		if (name == null || name.length() == 0) {
			throw new Exception("无效的名称:" + name);
		}
		// Accepts Unicode letters and digits plus _, $, # and the dot, so "t_bill", "单据" and "a.b"
		// pass while "a b" and "a;b" throw.
		for (int i = 0; i < name.length(); i++) {
			char ch = name.charAt(i);
			if (!Character.isLetterOrDigit(ch) && ch != '_' && ch != '$'
					&& ch != '#' && ch != '.') {
				throw new Exception("无效的名称:" + name);
			}
		}
	}


}
