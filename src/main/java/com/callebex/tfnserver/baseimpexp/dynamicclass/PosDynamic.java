/*
 * Rejects an import when rows of t_busi_pos that share posid pkid have equal posno values; it
 * writes nothing.
 */
package com.callebex.tfnserver.baseimpexp.dynamicclass;

import com.callebex.np.auth.TUserinfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.sqlserver.sqlapi.SqlSelect;
import com.callebex.sqlserver.sqlhelper.SqlExecHelper;

import java.sql.Connection;
import java.util.HashMap;

import org.apache.log4j.Category;

public class PosDynamic extends DynamicBaseFaced {
	Category logger = Category.getInstance(PosDynamic.class);
	private static PosDynamic posdynamic;
	
	
	public static PosDynamic getInstance() {
		if (posdynamic == null) {
			posdynamic = new PosDynamic();
		}

		return posdynamic;
	}
	
	@Override
	public void onAfterCheck(Connection con, String pkid, TUserinfo userinfo,
			HashMap<String, String> map) throws Exception {
		SqlSelect select = new SqlSelect("t_busi_pos");
		select.addSelectcolumn("*");
		select.where("posid",pkid);
		DBTableModel dm = SqlExecHelper.doSelect(con, select);
		if (dm == null || dm.getRowCount() <=0 ){
			return;
		}
		// Every ordered pair is compared, so the first hit has i as the earlier row. For example,
		// if rows 1 and 3 match, i=0 and j=2 give "第3行…与第1行". With one row, nothing is thrown.
		for (int i = 0; i < dm.getRowCount(); i++){
			String posno = dm.getItemValue(i, "posno");
			for (int j = 0; j < dm.getRowCount(); j++){
				if (j!=i){
					String curcode = dm.getItemValue(j, "posno");
					if (curcode.equals(posno)){
						throw new Exception("第"+(j+1)+"行记录的货位编码与第"+(i+1)+"行的货位编码相同，导入失败！");}
					}
				}
			}
		}
	}
