/*
 * Checks, after a factory record is imported or updated, that the t_busi_factory rows whose
 * factoryid equals the given key do not share a factorycode, and throws an exception naming the
 * two clashing rows otherwise.
 */
package com.callebex.tfnserver.baseimpexp.dynamicclass;

import com.callebex.np.auth.TUserinfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.sqlserver.sqlapi.SqlSelect;
import com.callebex.sqlserver.sqlhelper.SqlExecHelper;

import java.sql.Connection;
import java.util.HashMap;

/**
 * 说明：生产厂家
 * <p>Title: TFNSystem</p>
 * @category DynamicInterface
 */

public class BusiFactoryDynamic extends DynamicBaseFaced {
  public BusiFactoryDynamic() {
  }

  /**
    * onAfterCheck
    *
    * @param con Connection
    * @param pkid String
    * @throws Exception
    */
   public void onAfterCheck(Connection con, String pkid,TUserinfo userinfo, HashMap <String,String> pair) throws Exception {
     //导入后检查有没重复
     SqlSelect select = new SqlSelect("t_busi_factory");
     select.addSelectcolumn("*");
     select.where("factoryid",pkid);
     DBTableModel dm = SqlExecHelper.doSelect(con, select);
     if(dm == null || dm.getRowCount() <=0){
       return;
     }

     // Every ordered pair of distinct rows is compared, so if rows 0 and 1 share a code the first
     // hit is i=0, j=1, reported as rows 2 and 1 (1-based); a single row never throws.
     for(int i =0; i<dm.getRowCount(); i++){
       String factorycode = dm.getItemValue(i, "factorycode");
       for(int j =0 ; j<dm.getRowCount(); j++){
         if(j==i)
           continue;
         String curfactorycode = dm.getItemValue(j, "factorycode");
         if(curfactorycode.equals(factorycode))
           throw new Exception("第"+(j+1)+"行记录生产厂家编码与第"+(i+1)+"行生产厂家编码相同，导入失败！");
       }
     }
   }
}
