package com.callebex.tfnserver.baseimpexp.dynamicclass;

import com.callebex.np.auth.TUserinfo;
import com.callebex.np.gui.control.DBTableModel;

import java.sql.Connection;
import java.util.HashMap;

/**
 *
 * <p>这是处理处理文件动态数据加载接口，用于文件加载过程中的回调方法
 * 具体类名由用户在文件数据交换设置界面指定，系统初加载一个文件时
 * 会创建指定的类实例，并回调相应的方法</p>
 */

public interface DynamicInterface {

  /**
  *  定义该方法，如果该方法不返回null
  *  该方法将在每条数据插入前被回调
  *  并将文件中的每一行数据作为datadm传入
  */
  public HashMap <String,String> onBeforeCheck(Connection con,DBTableModel datadm,TUserinfo userinfo) throws Exception ;

  /**
   * 该方法在每条记录成功或者更新后被回调
   * 传入值是每条数据对应的主键字段
   */
  public void onAfterCheck(Connection con,String pkid,TUserinfo userinfo, HashMap <String,String> pair) throws Exception ;

  /**
   * 该方法在每条记录成功或者更新完成后被回调
   * 适合用于刷新整个表的数据
   */
  public void onAfterImp(Connection con,DBTableModel datadm,TUserinfo userinfo) throws Exception ;

  /**
   * 指示是否需要一个事务来处理数据
   * @return boolean
   */
  public boolean isOneTransaction();

}
