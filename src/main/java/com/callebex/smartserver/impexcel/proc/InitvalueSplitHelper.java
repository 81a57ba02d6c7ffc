/*
 * Resolves a plan's fixed initial value: bracketed text is unwrapped, the initial-year keyword
 * becomes the account set's GL.01 parameter, and anything else is returned unchanged.
 */
package com.callebex.smartserver.impexcel.proc;

import com.callebex.tfnserver.common.SysparamHelper;

import java.sql.Connection;

public class InitvalueSplitHelper {
	public static String getInitvalue(Connection con, String initvalue,String accountsetid)
			throws Exception {
		if (initvalue.startsWith("[")) {
			initvalue = initvalue.substring(1, initvalue.length() - 1);
			  if(initvalue.equals("初始年")){
				  //总帐初始年度
				  initvalue=SysparamHelper.getParamValue(con,"GL.01",accountsetid);
			  }
		}
		return initvalue;
	}
	
}
