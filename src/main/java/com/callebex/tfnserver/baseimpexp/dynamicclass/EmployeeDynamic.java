/*
 * After an employee record is imported, reads it by key, requires that it exists and has a
 * department id, then enables it if it is still new.
 */
package com.callebex.tfnserver.baseimpexp.dynamicclass;

import com.callebex.np.auth.TUserinfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.sqlserver.sqlapi.SqlSelect;
import com.callebex.sqlserver.sqlapi.SqlTable;
import com.callebex.sqlserver.sqlapi.SqlUpdate;
import com.callebex.sqlserver.sqlapi.SqlUpdateColumnvalue;
import com.callebex.sqlserver.sqlapi.SqlWheresubcond;
import com.callebex.sqlserver.sqlapi.SqlapiFactory;
import com.callebex.sqlserver.sqlhelper.SqlExecHelper;

import java.sql.Connection;
import java.util.HashMap;

import org.apache.log4j.Category;

/**
 * 说明：员工档案导入后检查部门，并启用新导入的数据
 * <p>Title: TFNSystem</p>
 * @category DynamicInterface
 */

public class EmployeeDynamic extends DynamicBaseFaced {
  Category logger = Category.getInstance(EmployeeDynamic.class);
  private static EmployeeDynamic empdynamic;
  /**
   * Lazily creates one shared instance on the first call and returns it afterwards.
   */
  public static EmployeeDynamic getInstance(){
    if(empdynamic == null){
      empdynamic = new EmployeeDynamic();
    }

    return empdynamic;
  }
  public EmployeeDynamic() {
  }

  /**
   * Either exception leaves the row's usestatus untouched, because the update runs only after both
   * checks pass.
   */
  @Override
	public void onAfterCheck(Connection con, String pkid, TUserinfo userinfo,
			HashMap<String, String> pair) throws Exception {
		SqlSelect se = new SqlSelect();
		se.table("pub_employee");
		se.addSelectcolumn("*");
		se.where("employeeid", pkid);
		DBTableModel dm = SqlExecHelper.doSelect(con, se);
		if (dm == null || dm.getRowCount() == 0)
			throw new Exception("找不到导入的数据");
		// Only the first returned row is checked; a null or an empty deptid both throw.
		String colvalue = dm.getItemValue(0, "deptid");
		if (colvalue == null || colvalue.equals(""))
			throw new Exception("部门编码必填");
		// This enables the checked employee pkid while it is new (usestatus null or -1).
		// Unlike customers and departments, no creation date or operator is stamped.
		SqlUpdate su1 = new SqlUpdate();
		su1.table = new SqlTable("pub_employee");
		su1.addColumnvalue(new SqlUpdateColumnvalue("usestatus", "1", 0));
		// The account-set and nvl conditions keep an already enabled employee, or one in another
		// account set, from being changed.
		su1.where.addSubcond(new SqlWheresubcond("accountsetid", "=",
				userinfo.getAccountsetid(), 0));
		//只处理新加的数据 
		su1.where.addSubcond(new SqlWheresubcond("nvl(usestatus,-1)", "=",
				"-1", 0));
		su1.where.addSubcond(new SqlWheresubcond("employeeid", "=", pkid, 0));
		SqlapiFactory.getDefault().execUpdate(con, su1);
  }
}
