/*
 * Validates a supplier row after import checking, then activates it and hands it to the company
 * sync. onAfterCheck loads the row by pkid and every supplier of the account set. For each loaded
 * row it checks the name against pub_company through checkRepeat, checks that settledays and
 * taxrate are not negative, and checks that both accounts are leaf accounts through
 * BusiDynamicHelper. It then derives isleaf from code prefixes and writes it, also marking prefix
 * parents as non-leaf in pub_supplyer and pub_company. Any failed check throws before the later
 * updates, and usestatus is set only once all rows have passed.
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

public class SupplyerDynamic extends DynamicBaseFaced{
    Category logger = Category.getInstance(SupplyerDynamic.class);
    /**
     * Shared instance, created on the first getInstance call and returned on every later call.
     */
    private static SupplyerDynamic supplyerdynamic=null;
	public static SupplyerDynamic getInstance(){
		if(null==supplyerdynamic)
		{
			supplyerdynamic= new SupplyerDynamic();
		}
		return supplyerdynamic;		
	}
	/**
	 * Rebuilt at the start of each onAfterCheck call, bound to that call's connection and account
	 * set.
	 */
	BusiDynamicHelper helper=null;
	@Override
	public void onAfterCheck(Connection con, String pkid, TUserinfo userinfo,HashMap<String,String> pair)throws Exception {
		//1.检查名称是否重复
		//2.检查是否明细科目
		//3.导入同步到客商表
		String supplyname, supplyid;
		
		helper = new BusiDynamicHelper(con,userinfo.getAccountsetid());
		//查询要导入的供应商数据
		SqlSelect sc = new SqlSelect("pub_supplyer");
		sc.addSelectcolumn("*");
		sc.where("supplyid",pkid);
		DBTableModel supplydm = null;			
		supplydm = SqlExecHelper.doSelect(con, sc);	
		//本账套的供应商，用于判断是否明细供应商
		SqlSelect all = new SqlSelect("pub_supplyer");
		all.addSelectcolumn("*");
		all.where("accountsetid",userinfo.getAccountsetid());
		DBTableModel alldm = SqlExecHelper.doSelect(con, all);
		if (supplydm!=null&&supplydm.getRowCount()>0)
		{
			for(int i=0;i< supplydm.getRowCount();i++)
			{
				//1.检查名称是否重复
				supplyname = supplydm.getItemValue(i, "supplyname");
				supplyid = supplydm.getItemValue(i, "supplyid");
				// An empty name throws before any other lookup or update for the row.
				if(supplyname.length()==0) throw new Exception("供应商名称不能为空");
				// The supplyid is passed as the companyid to exclude, matching the way pub_company
				// rows are keyed by supplier id in the setNotLeaf calls below.
				boolean isunique=this.checkRepeat(con,userinfo.getAccountsetid(),"companyname",supplyname,supplyid);
				if(!isunique)
				{
					throw new Exception("名称"+supplyname+"与单位表中其他单位重复");
				}
				//检查结算期限，税率
				String settledays = supplydm.getItemValue(i, "settledays");
				String taxrate = supplydm.getItemValue(i, "taxrate");
				// Zero passes and only values below zero throw; settledays is tested first, so a
				// row with both values negative reports only the settle-days error.
				if (DecimalHelper.comparaDecimal(settledays, "0")<0)
				{
					throw new Exception("结算期限不能为负数");
				}
				else if(DecimalHelper.comparaDecimal(taxrate,"0")<0)
				{
					throw new Exception("税率不能为负数");
				}
				//2.检查是否明细科目;
				//2.1 检查应付科目;
				String accountid1 = supplydm.getItemValue(i, "accountid1");
				boolean isleafaccount = helper.checkIsLeafAccount(accountid1);
				if (!isleafaccount)
				{
					throw new Exception("应付科目不是明细科目");
				}
				//2.2 检查预付科目
				String accountid2 = supplydm.getItemValue(i, "accountid2");
				isleafaccount = helper.checkIsLeafAccount(accountid2);
				if (!isleafaccount)
				{
					throw new Exception("预付科目不是明细科目");
				}
				//3.2 判断是否明细供应商
				boolean leaflag = true;
				String isleaf = "";
				String supplycode = supplydm.getItemValue(i, "supplycode");
				// A supplier is a leaf unless another supplier's code in the account set starts
				// with its code. For example, code "01" beside a row "0101" gets isleaf "0", and a
				// row "01" already there gets isleaf "0" when "0101" is imported.
				for (int j = 0;j<alldm.getRowCount(); j++)
				{
					String curid = alldm.getItemValue(j, "supplyid");
					if(!curid.equals(supplyid))
					{
						String curcode = alldm.getItemValue(j, "supplycode");
						// Equal codes take this branch, because "01".startsWith("01") is true, so
						// the row being imported becomes non-leaf and the other row is left
						// unchanged.
						if (curcode.startsWith(supplycode))
						{
							leaflag = false;
						}
						else if (supplycode.startsWith(curcode))
						{
							// The parent is updated at once in both tables, by the same id, while
							// later rows may still fail their checks.
							setNotLeaf(con, "pub_supplyer", "supplyid", curid);
							//同步到往来单位表
							setNotLeaf(con, "pub_company", "companyid", curid);
						}
					}
				}
				if (leaflag)
				{
					isleaf = "1";
				}
				else
				{
					isleaf = "0";
				}			
				//3.3 更新供应商表
				SqlUpdate su = new SqlUpdate();
				su.table= new SqlTable("pub_supplyer");
				su.addColumnvalue(new SqlUpdateColumnvalue("isleaf", isleaf,
						0));	
				su.where.addSubcond(new SqlWheresubcond("supplyid", "=",
						supplyid, 0));
				SqlapiFactory.getDefault().execUpdate(con, su);
			}
		}
		/*更新使用状态为1*/
		SqlUpdate su = new SqlUpdate();
		su.table = new SqlTable("pub_supplyer");
		su.addColumnvalue(new SqlUpdateColumnvalue("credate", userinfo.getOperatedate(),
				2));
		su.addColumnvalue(new SqlUpdateColumnvalue("inputmanid", userinfo.getOperatorid(),
				0));
		su.addColumnvalue(new SqlUpdateColumnvalue("usestatus", "1",0));
		su.where.addSubcond(new SqlWheresubcond("accountsetid","=",userinfo.getAccountsetid(),0));
		// nvl maps a null usestatus to -1, so the checked row pkid is activated while it is new.
		su.where.addSubcond(new SqlWheresubcond("nvl(usestatus,-1)","=","-1",0));
		su.where.addSubcond(new SqlWheresubcond("supplyid","=",pkid,0));
		// Runs after the loop even when pkid matched no rows, and supplydm is then passed on to the
		// sync as it is.
		SqlapiFactory.getDefault().execUpdate(con,su);
		//========================同步到往来单位表==================================
		SynCompanyService.onSynSupply(con, supplydm, userinfo);
	}
	
	/**
	 * Returns false when any pub_company row in the account set with a companyid other than the
	 * given one has colname equal to colvalue; a null or empty result counts as unique.
	 */
	private boolean checkRepeat(Connection con,String accountsetid,String colname,String colvalue,String companyid)throws Exception {
		String tablename = "pub_company";
		SqlSelect select = new SqlSelect(tablename);
		select.addSelectcolumn("*");
		select.where("companyid", "<>", companyid, 0);
		select.where.addSubcond(new SqlWheresubcond(colname,"=",colvalue,1));
		select.where("accountsetid",accountsetid);
		DBTableModel dm = SqlExecHelper.doSelect(con,select);
		if(dm!=null&&dm.getRowCount()!=0)
			return false;		
		return true;
	}
}
