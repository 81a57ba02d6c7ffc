/*
 * Handles each imported department record: the row under the key must have a name, and its isleaf
 * flag is recomputed by code prefix against every department of the account set. Departments whose
 * codes prefix it are set non-leaf, the row is enabled if it is new, and SynCompanyService then
 * receives the rows and the account set.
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
import com.callebex.tfn.baseserver.company.SynCompanyService;

import java.sql.Connection;
import java.util.HashMap;

import org.apache.log4j.Category;

/**
 *
 *
 * <p>Title: 部门档案，用于设置上下级</p>
 */

public class DeptDynamic extends DynamicBaseFaced {
  Category logger = Category.getInstance(DeptDynamic.class);
  private static DeptDynamic deptdynamic;
  /**
   * Lazily creates one shared instance on the first call and returns it afterwards.
   */
  public static DeptDynamic getInstance(){
    if(deptdynamic == null){
      deptdynamic = new DeptDynamic();
    }

    return deptdynamic;
  }
  public DeptDynamic() {
  }

 /**
  * This validates the department name, sets isleaf against the account set's other departments
  * (a department above it is no longer a leaf), enables the row while new and syncs company data.
  */
 public void onAfterCheck(Connection con, String pkid,TUserinfo userinfo,HashMap<String,String>pair) throws Exception {
  SqlSelect sc = new SqlSelect("pub_company");
  sc.addSelectcolumn("*");
  sc.where("companyid", pkid);
  DBTableModel deptdm = null;
  deptdm = SqlExecHelper.doSelect(con, sc);
  //本账套的部门，用于判断上下级
  SqlSelect all = new SqlSelect("pub_company");
  all.addSelectcolumn("*");
  all.where("accountsetid", userinfo.getAccountsetid());
  // Only rows whose companytype is 0 or null take part, so other company types in pub_company
  // never affect a department's leaf flag.
  all.where.addSubcond(new SqlWheresubcond("nvl(companytype,0)","=","0",0));
  DBTableModel alldm = SqlExecHelper.doSelect(con, all);
  if(deptdm != null && deptdm.getRowCount()>0){
    for(int i =0 ; i<deptdm.getRowCount(); i++){
      boolean leaflag = true;
      String isleaf = "";
      String companycode = deptdm.getItemValue(i, "companycode");
      String companyname = deptdm.getItemValue(i, "companyname");
      String companyid = deptdm.getItemValue(i, "companyid");
      /**
       * 部门名称不能为空
       */
      if(companyname.length() == 0){
        throw new Exception("部门名称必填");
      }
      /**
        * 判断是否是末级
        */
      for(int j =0 ; j<alldm.getRowCount(); j++){
        // Self is skipped by id, not by code, so another department with an equal code makes this
        // one non-leaf.
        String curid = alldm.getItemValue(j, "companyid");
        if(curid.equals(companyid))
          continue;
        String curcode = alldm.getItemValue(j, "companycode");
        if(curcode.startsWith(companycode)){
          leaflag = false;
        }else if(companycode.startsWith(curcode)){
          //上级部门不再是末级
          setNotLeaf(con, "pub_company", "companyid", curid);
        }
      }

      if(leaflag)
        isleaf = "1";
      else
        isleaf = "0";
      // Written after the scan and overwriting any isleaf the row had, e.g. 01 gets 0 when 0101
      // already exists.
      SqlUpdate su = new SqlUpdate();
      su.table = new SqlTable("pub_company");
      su.addColumnvalue(new SqlUpdateColumnvalue("isleaf",isleaf,0));
      su.where.addSubcond(new SqlWheresubcond("companyid","=",companyid,0));
      SqlapiFactory.getDefault().execUpdate(con, su);
    }
  }
  // The row pkid is enabled while new (usestatus null or -1), and the creation date and operator
  // are stamped on it.
  SqlUpdate su1 = new SqlUpdate();
  su1.table = new SqlTable("pub_company");
  su1.addColumnvalue(new SqlUpdateColumnvalue("credate",userinfo.getOperatedate(),2));
  su1.addColumnvalue(new SqlUpdateColumnvalue("inputmanid",userinfo.getOperatorid(),0));
  su1.addColumnvalue(new SqlUpdateColumnvalue("usestatus","1",0));
  // Limited to the user's account set and to rows still new, so re-importing an enabled department
  // leaves its credate, inputmanid and usestatus alone.
  su1.where.addSubcond(new SqlWheresubcond("accountsetid","=",userinfo.getAccountsetid(),0));
  //只处理新加的数据
  su1.where.addSubcond(new SqlWheresubcond("nvl(usestatus,-1)","=","-1",0));
  su1.where.addSubcond(new SqlWheresubcond("companyid","=",pkid,0));
  SqlapiFactory.getDefault().execUpdate(con, su1);
  // Called with the rows read before the updates, and even when the select found nothing.
  SynCompanyService.onSynCompany(con, deptdm, userinfo.getAccountsetid());
  }

  public HashMap<String, String> onBeforeCheck(Connection con, DBTableModel datadm,
			TUserinfo userinfo) throws Exception {
		// Returns null like the inherited default, so this override adds no behaviour.
		return null;

	}
}
