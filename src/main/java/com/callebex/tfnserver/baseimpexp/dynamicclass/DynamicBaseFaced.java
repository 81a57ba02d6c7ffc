/*
 * Supplies do-nothing defaults for the import callbacks so subclasses override only the hooks they
 * need. It also provides setNotLeaf, which the customer and department handlers use to clear the
 * leaf flag of an ancestor row.
 */
package com.callebex.tfnserver.baseimpexp.dynamicclass;

import com.callebex.np.auth.TUserinfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.sqlserver.sqlapi.SqlTable;
import com.callebex.sqlserver.sqlapi.SqlUpdate;
import com.callebex.sqlserver.sqlapi.SqlUpdateColumnvalue;
import com.callebex.sqlserver.sqlapi.SqlWheresubcond;
import com.callebex.sqlserver.sqlapi.SqlapiFactory;

import java.sql.Connection;
import java.util.HashMap;

/**
 *
 * <p>Title: 处理文件动态数据加载接口的基础实现类，用于约定接口方法</p>
 */

public class DynamicBaseFaced implements DynamicInterface {

  public DynamicBaseFaced() {
  }

  /**
   *  定义该方法，如果该方法不返回null
   *  该方法将在每条数据插入前被回调
   */
  public HashMap<String , String> onBeforeCheck(Connection con, DBTableModel datadm, TUserinfo userinfo) throws Exception {
    return null;
  }

  /**
   * 该方法在每条记录成功或者更新后被回调
   */
  public void onAfterCheck(Connection con,String pkid,TUserinfo userinfo, HashMap <String,String> pair) throws Exception {

  }

  /**
   * 该方法在每条记录成功或者更新完成后被回调
   * 适合用于刷新整个表的数据
   */
  public void onAfterImp(Connection con,DBTableModel datadm,TUserinfo userinfo) throws Exception {

 }

  /**
   * 指示是否需要一个事务来处理数据
   * @return boolean
   */
  public boolean isOneTransaction() {
      // False by default, so no single transaction is requested for the data.
      return false;
    }

  /**
   * 上级不再是末级：表中主键为pkid的行 isleaf 置为 0
   */
  protected void setNotLeaf(Connection con, String table, String pkcol, String pkid) throws Exception {
    // Sets isleaf to 0 on whatever rows of the given table match the key column, with no
    // account-set filter; matching no row changes nothing.
    SqlUpdate pu = new SqlUpdate();
    pu.table = new SqlTable(table);
    pu.addColumnvalue(new SqlUpdateColumnvalue("isleaf", "0", 0));
    pu.where.addSubcond(new SqlWheresubcond(pkcol, "=", pkid, 0));
    SqlapiFactory.getDefault().execUpdate(con, pu);
  }

}
