/*
 * Runs after each customer record is imported. It validates the customer read by key: a non-empty
 * name that no other pub_company row in the account set uses, a non-negative credit amount, credit
 * days, settle days and tax rate, and leaf accounts for receivable and prepaid. It then recomputes
 * isleaf by code prefix against all customers of the account set and marks ancestors non-leaf in
 * both pub_customer and pub_company. Finally it enables the row if it is new and hands the rows to
 * SynCompanyService.
 */
package com.callebex.tfnserver.baseimpexp.dynamicclass;

import com.callebex.np.auth.TUserinfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.utils.DecimalHelper;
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
 * <p>Title: 客户档案用动态类</p>
 */
public class CustomerDynamic extends DynamicBaseFaced {
  Category logger = Category.getInstance(CustomerDynamic.class);
  private static CustomerDynamic customdynamic;
  /**
   * Lazily creates one shared instance on the first call and returns it afterwards.
   */
  public static CustomerDynamic getInstance(){
    if(customdynamic == null){
      customdynamic = new CustomerDynamic();
    }

    return customdynamic;
  }
  public CustomerDynamic() {
  }

  BusiDynamicHelper helper = null;
  /**
   * 刷新客户档案的是否末级
  * onAfterCheck
  *
  * @param con Connection
  * @param pkid String
  * @throws Exception
  */
 public void onAfterCheck(Connection con, String pkid,TUserinfo userinfo, HashMap <String,String> pair) throws Exception {
  // Rebuilt on every call so its account checks use the current user's account set; the field is
  // overwritten each time.
  helper = new BusiDynamicHelper(con,userinfo.getAccountsetid());
  SqlSelect sc = new SqlSelect("pub_customer");
  sc.addSelectcolumn("*");
  sc.where("customid", pkid);
  DBTableModel cusdm = null;
  cusdm = SqlExecHelper.doSelect(con, sc);
  //本账套的客户，用于判断是否末级
  SqlSelect all = new SqlSelect("pub_customer");
  all.addSelectcolumn("*");
  all.where("accountsetid", userinfo.getAccountsetid());
  // Read once before the loop and not refreshed after the updates below.
  DBTableModel alldm = SqlExecHelper.doSelect(con, all);
  if(cusdm != null && cusdm.getRowCount()>0){
    for(int i =0 ; i<cusdm.getRowCount(); i++){
      boolean leaflag = true;
      String isleaf = "";
      String customcode = cusdm.getItemValue(i, "customcode");
      String customid = cusdm.getItemValue(i, "customid");
      String customname = cusdm.getItemValue(i, "customname");
      /**
       * 客户名称不能为空，且不能与单位表中其他单位重名
       */
      if(customname.length() == 0){
        throw new Exception("客户名称不能为空");
      }
      // customid is passed as the key to exclude, so a pub_company row with the customer's own id
      // is not counted as a clash.
      boolean isunique = checkRepeat(con,userinfo.getAccountsetid(),"companyname",customname,customid);
      if(!isunique){
        throw new Exception("名称 '"+customname+"'与单位表中其他单位重复");
      }
      /**
        * 金额不能为负
        */
      String controlmoney = cusdm.getItemValue(i, "controlmoney");
      String controldays = cusdm.getItemValue(i, "controldays");
      String settledays = cusdm.getItemValue(i, "settledays");
      String taxrate = cusdm.getItemValue(i, "taxrate");

      // Compared as decimals against 0: zero passes and any negative value throws, checked in the
      // order amount, credit days, settle days, tax rate.
      if(DecimalHelper.comparaDecimal(controlmoney,"0") < 0 )
        throw new Exception("信用额度不能为负数");
      if(DecimalHelper.comparaDecimal(controldays,"0") < 0)
        throw new Exception("信用期限不能为负数");
      if(DecimalHelper.comparaDecimal(settledays,"0") < 0)
        throw new Exception("结算期限不能为负数");
      if(DecimalHelper.comparaDecimal(taxrate,"0")<0)
        throw new Exception("税率不能为负数");

      /**
       * 是否是明细科目
       */
      String accountid1 = cusdm.getItemValue(i,"accountid1");
      // Both account ids must be reported as leaf by the helper, with the receivable account
      // checked first.
      boolean isleafaccount = helper.checkIsLeafAccount(accountid1);
      if(!isleafaccount)
        throw new Exception("应收科目不是明细科目");
      String accountid2 = cusdm.getItemValue(i,"accountid2");
      isleafaccount = helper.checkIsLeafAccount(accountid2);
      if(!isleafaccount)
        throw new Exception("预收科目不是明细科目");

      // Leaf rule: a customer is a leaf unless another customer's code in the account set has its
      // code as a prefix, e.g. "01" versus "0101"; a customer "01" already there gets isleaf 0
      // when "0101" is imported.
      for(int j =0 ; j<alldm.getRowCount(); j++){
        String curid = alldm.getItemValue(j, "customid");
        if(curid.equals(customid))
          continue;
        String curcode = alldm.getItemValue(j, "customcode");
        // Equal codes also satisfy startsWith, so a duplicate code makes this customer non-leaf
        // and skips the ancestor branch.
        if(curcode.startsWith(customcode)){
          leaflag = false;
        }else if(customcode.startsWith(curcode)){
          // Here the other customer is an ancestor, e.g. the current code is 0101 and the other is
          // 01; the ancestor is set to isleaf 0 in both tables by its id.
          setNotLeaf(con, "pub_customer", "customid", curid);
          //同步到往来单位表
          setNotLeaf(con, "pub_company", "companyid", curid);
        }
      }

      if(leaflag)
        isleaf = "1";
      else
        isleaf = "0";
      // The computed flag is written last, so it replaces any isleaf value the customer row held.
      SqlUpdate su = new SqlUpdate();
      su.table = new SqlTable("pub_customer");
      su.addColumnvalue(new SqlUpdateColumnvalue("isleaf",isleaf,0));
      su.where.addSubcond(new SqlWheresubcond("customid","=",customid,0));
      SqlapiFactory.getDefault().execUpdate(con, su);
    }
  }
  // This update enables the checked row pkid while its usestatus is null or -1. nvl makes null
  // count as new.
  SqlUpdate su1 = new SqlUpdate();
  su1.table = new SqlTable("pub_customer");
  su1.addColumnvalue(new SqlUpdateColumnvalue("credate",userinfo.getOperatedate(),2));
  su1.addColumnvalue(new SqlUpdateColumnvalue("inputmanid",userinfo.getOperatorid(),0));
  su1.addColumnvalue(new SqlUpdateColumnvalue("usestatus","1",0));
  su1.where.addSubcond(new SqlWheresubcond("accountsetid","=",userinfo.getAccountsetid(),0));
  //只处理新加的数据 
  su1.where.addSubcond(new SqlWheresubcond("nvl(usestatus,-1)","=","-1",0));
  su1.where.addSubcond(new SqlWheresubcond("customid","=",pkid,0));
  SqlapiFactory.getDefault().execUpdate(con, su1);
  // Called with the rows read at the start, after all updates, and even when the select found
  // nothing.
  SynCompanyService.onSynCustom(con, cusdm, userinfo);
 }
 //重名检查，没有重名时返回true
 private boolean checkRepeat(Connection con,String accountsetid,String colname,String colvalue,String companyid) throws Exception{
	  //不管使用状态和是否末级,都不允许重复
	  String tablename = "pub_company";
	  SqlSelect select = new SqlSelect(tablename);
	  select.addSelectcolumn("*");
	  select.where("companyid","<>",companyid,0);
	  select.where.addSubcond(new SqlWheresubcond(colname,"=",colvalue,1));
	  select.where("accountsetid",accountsetid);
	  DBTableModel dm1 = SqlExecHelper.doSelect(con, select);
	  // A null or empty result means no clash and returns true; one or more rows return false.
	  if(dm1 == null || dm1.getRowCount() == 0){
		  return true;
	  }else{
		  return false;
	  }
  }
}
