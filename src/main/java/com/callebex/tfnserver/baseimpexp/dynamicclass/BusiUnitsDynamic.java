/*
 * Validates a unit group after import. The group rows found under the imported key must not share
 * a name with another group in the same account set, and each row gets its isleaf flag recomputed
 * from code prefixes. The detail rows must give every unit and rate, name each unit once and have
 * exactly one base unit with rate 1. When every check passes, the detail rows are stamped with the
 * account set and convermode 1; any failed check throws an exception carrying its message.
 */
package com.callebex.tfnserver.baseimpexp.dynamicclass;

import com.callebex.np.auth.TUserinfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.utils.DecimalHelper;
import com.callebex.sqlserver.sqlapi.SqlSelect;
import com.callebex.sqlserver.sqlapi.SqlTable;
import com.callebex.sqlserver.sqlapi.SqlUpdate;
import com.callebex.sqlserver.sqlapi.SqlUpdateColumnvalue;
import com.callebex.sqlserver.sqlapi.SqlWhereExistsub;
import com.callebex.sqlserver.sqlapi.SqlWheresubcond;
import com.callebex.sqlserver.sqlapi.SqlapiFactory;
import com.callebex.sqlserver.sqlhelper.SqlExecHelper;

import java.sql.Connection;
import java.util.HashMap;

import org.apache.log4j.Category;

/**
 * 说明：单位组
 * <p>Title: TFNSystem</p>
 * @category DynamicInterface
 */

public class BusiUnitsDynamic extends DynamicBaseFaced {
  Category logger = Category.getInstance(BusiUnitsDynamic.class);
  private static BusiUnitsDynamic busiunitdynamic;
  /**
   * Lazily creates one shared instance on the first call and returns that same instance
   * afterwards.
   */
  public static BusiUnitsDynamic getInstance(){
    if(busiunitdynamic == null){
      busiunitdynamic = new BusiUnitsDynamic();
    }

    return busiunitdynamic;
  }
  public BusiUnitsDynamic() {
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
     SqlSelect sc = new SqlSelect("t_busi_units");
     sc.addSelectcolumn("*");
     sc.where("unitsid", pkid);
     DBTableModel unitsdm = null;
     unitsdm = SqlExecHelper.doSelect(con, sc);
     if(unitsdm != null && unitsdm.getRowCount()>0){
       for(int i =0 ; i<unitsdm.getRowCount(); i++){
         boolean leaflag = true;
         String isleaf = "";
         String unitscode = unitsdm.getItemValue(i, "unitscode");
         String unitsname = unitsdm.getItemValue(i, "unitsname");

         SqlSelect se = new SqlSelect();
         se.addSelectcolumn("*");
         se.table("t_busi_units");
         // Looks for any other group (different unitsid) in the user's account set with the same
         // name; one hit is enough to throw.
         se.where("unitsid","<>",pkid,0);
         se.where("unitsname",unitsname);
         se.where("accountsetid",userinfo.getAccountsetid());
         DBTableModel unitdm = SqlExecHelper.doSelect(con,se);
         if(unitdm != null && unitdm.getRowCount() > 0)
           throw new Exception("计量单位组名称"+unitsname+"重复");

         String unitsid = unitsdm.getItemValue(i, "unitsid");
         // A row is not a leaf when another row in this result has a code starting with its code;
         // for codes 01 and 0101, 01 gets isleaf 0 and 0101 gets 1. Equal codes also count as a
         // prefix, so both rows would get 0.
         for(int j =0 ; j<unitsdm.getRowCount(); j++){
           if(j==i)
             continue;
           String curcode = unitsdm.getItemValue(j, "unitscode");
           if(curcode.startsWith(unitscode)){
             leaflag = false;
           }
         }

         if(leaflag)
           isleaf = "1";
         else
           isleaf = "0";
         // Written per row and keyed by that row's unitsid, overwriting whatever isleaf the
         // imported data carried.
         SqlUpdate su = new SqlUpdate();
         su.table = new SqlTable("t_busi_units");
         su.addColumnvalue(new SqlUpdateColumnvalue("isleaf",isleaf,0));
         su.where.addSubcond(new SqlWheresubcond("unitsid","=",unitsid,0));
         SqlapiFactory.getDefault().execUpdate(con, su);
       }
     }
     //计量单位明细导入后检查有没错误
     sc = new SqlSelect("t_busi_units_dtl");
     sc.addSelectcolumn("*");
     sc.where("unitsid", pkid);
     DBTableModel unitdtldm = null;
     unitdtldm = SqlExecHelper.doSelect(con, sc);

     /**
      * 基本单位换算率等于1，只能有一个基本单位
      */

     boolean hasbase = false;
     int basecount = 0;
     boolean isrepeat = false;
     // Per-row failures (a base rate other than 1, an empty unit or rate) throw at once inside the
     // loop; the base-count and duplicate checks wait until every row has been seen.
     for(int i =0; i< unitdtldm.getRowCount(); i++){
       String isbasic = unitdtldm.getItemValue(i, "isbasic");
       if("1".equals(isbasic)){
         String converrate = unitdtldm.getItemValue(i, "converrate");
         if(DecimalHelper.comparaDecimal(converrate,"1") != 0)
           throw new Exception("基本单位换算率必须为1");
         hasbase = true;
         basecount= basecount + 1;
       }
       /**
        * 单位与换算率不能为空
        */
       String unit1 = unitdtldm.getItemValue(i, "unit");
       if(unit1.length() == 0)
         throw new Exception("计量单位不能为空");
       String converrate = unitdtldm.getItemValue(i, "converrate");
       if(converrate.length() == 0)
         throw new Exception("换算率不能为空");
       /**
        * 明细单位不能重复
        */
       for(int j =0 ; j< unitdtldm.getRowCount(); j++){
         if(i == j )
           continue;
         String unit2 = unitdtldm.getItemValue(j, "unit");
         if(unit1.equals(unit2)){
           isrepeat = true;
           break;
         }
       }
     }

     // Zero base rows and more than one base row get different messages; two base rows with rate 1
     // reach the second check.
     if(!hasbase)
       throw new Exception("该单位组没有指定基本单位");
     if(basecount >1)
       throw new Exception("每个单位组只能指定一个基本单位");
     if(isrepeat)
       throw new Exception("同一单位组中，单位名称不能相同");

     /**
     * 回填明细的账套并设置换算方式
     */
      SqlUpdate su = new SqlUpdate();
      // Updates only this group's detail rows (unitsid = pkid) whose parent group exists in the
      // user's account set, setting accountsetid and convermode 1.
      su.table = new SqlTable("t_busi_units_dtl");
      su.addColumnvalue(new SqlUpdateColumnvalue("accountsetid",userinfo.getAccountsetid(),0));
      su.addColumnvalue(new SqlUpdateColumnvalue("convermode","1",0));
      SqlWhereExistsub sub = new SqlWhereExistsub();
      SqlSelect subselect = new SqlSelect("t_busi_units");
      subselect.column("1");
      // Links the subquery to the outer row: the right-hand side names the detail table's unitsid
      // column instead of a literal value.
      subselect.where.addSubcond(new SqlWheresubcond("t_busi_units.unitsid","=","t_busi_units_dtl.unitsid",9));
      sub.setNot(false);
      subselect.where.addSubcond(new SqlWheresubcond("t_busi_units.accountsetid","=",userinfo.getAccountsetid(),0));
      sub.setSubSelect(subselect);
      su.where.addExistsub(sub);
      su.where("unitsid",pkid);
      SqlapiFactory.getDefault().execUpdate(con, su);
   }
}
