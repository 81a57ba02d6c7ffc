/*
 * Validates a voucher type row after import checking. It loads the T_GL_VOUCHERTYPE row whose id
 * is pkid and requires a positive serialnumlen and a non-empty shortname. It then passes the call
 * on to the base class's onAfterCheck.
 */
package com.callebex.tfnserver.baseimpexp.dynamicclass;

import com.callebex.np.auth.TUserinfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.utils.DecimalHelper;
import com.callebex.sqlserver.sqlapi.SqlSelect;
import com.callebex.sqlserver.sqlhelper.SqlExecHelper;

import java.sql.Connection;
import java.util.HashMap;

import org.apache.log4j.Category;

public class VouchertypeDynamic  extends DynamicBaseFaced{
	Category logger = Category.getInstance(BusiUnitsDynamic.class);
   private static VouchertypeDynamic vouchertypedynamic=null;
	public static VouchertypeDynamic getInstance(){
		if(null==vouchertypedynamic)
		{
			vouchertypedynamic= new VouchertypeDynamic();
		}
		return vouchertypedynamic;		
	}
	@Override
	public void onAfterCheck(Connection con, String pkid, TUserinfo userinfo,HashMap<String,String> map) throws Exception {
		String vouchertypeid=pkid;
		SqlSelect sc = new SqlSelect("T_GL_VOUCHERTYPE");
		sc.addSelectcolumn("*");
		sc.where("vouchertypeid",vouchertypeid);
		DBTableModel typedm = SqlExecHelper.doSelect(con, sc);	
	    // When no row exists, the method returns without validating and without calling the base
	    // onAfterCheck.
	    if(typedm==null||typedm.getRowCount()==0){return ;}
	    String serialnumlen=typedm.getItemValue(0, "serialnumlen");
	    //凭证号长度必须大于零
	    if(DecimalHelper.comparaDecimal(serialnumlen, "0")<=0)
	    {
	    	throw new Exception("凭证号长度不能为空、零或负数！");
	    }
	    String shortname=typedm.getItemValue(0, "shortname");
	    if(shortname.length()==0)
	    {
	    	throw new Exception("简称不能为空！");
	    }
	    // The base step runs only after both checks have passed.
	    super.onAfterCheck(con, pkid, userinfo,map);
	}
}
