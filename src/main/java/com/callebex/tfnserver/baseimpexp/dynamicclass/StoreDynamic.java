/*
 * Validates an imported store and tidies its storage positions. It reloads the pub_store row by
 * account set and pkid, and requires a type and a name. It then deletes the account set's
 * positions that have no position number and rejects the store if two of its positions share a
 * number. Only after that does it set every position of the store to usestatus 1.
 */
package com.callebex.tfnserver.baseimpexp.dynamicclass;

import com.callebex.np.auth.TUserinfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.sqlserver.sqlapi.SqlDelete;
import com.callebex.sqlserver.sqlapi.SqlSelect;
import com.callebex.sqlserver.sqlapi.SqlTable;
import com.callebex.sqlserver.sqlapi.SqlUpdate;
import com.callebex.sqlserver.sqlapi.SqlapiFactory;
import com.callebex.sqlserver.sqlhelper.SqlExecHelper;

import java.sql.Connection;
import java.util.HashMap;

import org.apache.log4j.Category;

public class StoreDynamic extends DynamicBaseFaced {
	
	Category logger = Category.getInstance(StoreDynamic.class);
	private static StoreDynamic storedynamic = null;
	
	/**
	 * Lazily creates one shared instance that all callers reuse.
	 */
	public static StoreDynamic getInstance(){
		if(storedynamic == null){
			storedynamic = new StoreDynamic();
		}
		return storedynamic;
	}
	
	@Override
	public void onAfterCheck(Connection con, String pkid,
			TUserinfo userinfo, HashMap<String, String> pair) throws Exception {
		SqlSelect select = new SqlSelect("pub_store");
		select.addSelectcolumn("*");
		select.where("accountsetid", userinfo.getAccountsetid());
		select.where("storeid", pkid);
		DBTableModel dm = SqlExecHelper.doSelect(con, select);
		String storeid = dm.getItemValue(0, "storeid");
		String storename = dm.getItemValue(0,"storename");
		String storetype = dm.getItemValue(0, "storetype");
		
		//基础校验
		if(storetype==null || storetype.length()==0){
			throw new Exception("仓库类型必填");
		}
		if(storename==null || storename.length()==0){
			throw new Exception("仓库名称必填");
		}
		
		SqlDelete de =new SqlDelete();
		de.table("t_busi_pos");
		// nvl maps a null posno to '-1', so this deletes every numberless position (and any
		// literally numbered -1) in the whole account set, not just this store.
		de.where("nvl(posno,'-1')", "-1");
		de.where("accountsetid", userinfo.getAccountsetid());
		SqlapiFactory.getDefault().execDelete(con, de);
		
		SqlSelect se = new SqlSelect();
		se.table("t_busi_pos");
		se.addSelectcolumn("*");
		se.where("storeid", storeid);
		DBTableModel posdm = SqlExecHelper.doSelect(con, se);
		//检验货位编码是否重复
		for(int t =0;t<posdm.getRowCount();t++){
		    String posno1 = posdm.getItemValue(t, "posno");
		    String posid1 = posdm.getItemValue(t, "posid");
			for(int y= 0 ; y<posdm.getRowCount();y++){
				String posno2 = posdm.getItemValue(y, "posno");
				String posid2 = posdm.getItemValue(y, "posid");
				if(!posid1.equals(posid2) && posno2.equals(posno1)){
					throw new Exception("仓库"+storename+"的货位编码"+posno2+"不能重复");
				}
			}
		}
		
		//把该仓库下的所有货位的使用状态置“启用”
		SqlUpdate update = new SqlUpdate();
		// Runs only after the duplicate check passes, so a rejected store leaves its positions'
		// status untouched.
		update.table = new SqlTable("t_busi_pos");
		update.columnvalue("usestatus", "1", 0);
		update.where("storeid", storeid);
		SqlapiFactory.getDefault().execUpdate(con, update);
		
		
		
	}

	
}
