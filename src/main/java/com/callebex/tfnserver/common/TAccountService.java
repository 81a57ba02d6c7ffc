/*
 * Loads general-ledger account definitions from the t_gl_account_v view into TAccountInfo objects.
 * getAccountinfo maps one account by id, and getLeafAccountinfo maps every leaf account below an
 * account code within one account set. Most flag columns are turned into booleans by comparing
 * them with "1", and numeric columns are parsed to int. Both methods use the caller's Connection
 * and leave transaction handling to the caller.
 */
package com.callebex.tfnserver.common;

import com.callebex.np.gui.control.DBTableModel;
import com.callebex.sqlserver.sqlapi.SqlSelect;
import com.callebex.sqlserver.sqlapi.SqlWheresubcond;
import com.callebex.sqlserver.sqlapi.SqlapiFactory;
import com.callebex.sqlserver.sqlhelper.SqlExecHelper;
import com.callebex.tfn.manager.account.TAccountInfo;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Category;

/**
 *
 * <p>Description: 财务模块</p>
 *
 */
public class TAccountService {

     static Category logger = Category.getInstance(TAccountService.class);

    /**
     * 取得明细科目信息
     */
    public static TAccountInfo getAccountinfo(Connection con ,String accountid) throws Exception{
        // A null or empty id returns null without querying, and so does an id with no row. Callers
        // must therefore check for null instead of catching an exception.
        if (accountid == null || accountid.length() == 0) {
            return null;
        }
        SqlSelect select = new SqlSelect("t_gl_account_v");
        select.column("*");
        select.where.addSubcond(new SqlWheresubcond("accountid", "=", accountid, 0));
        select.setForupdate(true);
        DBTableModel accountdm = SqlExecHelper.doSelect(con, select);
        if (accountdm == null || accountdm.getRowCount() == 0) {
            return null;
        }
        else {
            TAccountInfo accinfo = new TAccountInfo(accountid);
            int row = 0;
            accinfo.setAccountcode(accountdm.getItemValue(row,"accountcode"));
            accinfo.setAccountname(accountdm.getItemValue(row,"accountname"));
            accinfo.setFullname(accountdm.getItemValue(row,"fullname"));
            accinfo.setForeignid(accountdm.getItemValue(row, "fmid"));
            String uomid = accountdm.getItemValue(row,"unitid");
            accinfo.setUomid(uomid);
            accinfo.setUnitsid(accountdm.getItemValue(row,"unitsid"));
            String direction = accountdm.getItemValue(row,"direction");
            // Direction is set only when the column is non-empty. A non-numeric value throws
            // NumberFormatException from Integer.valueOf.
            if(direction.length()>0){
                accinfo.setDirection(Integer.valueOf(direction));
            }
            String isgoods = accountdm.getItemValue(row,"goodsaccounting");
            accinfo.setGoodsflag("1".equals(isgoods));

            String iscompany = accountdm.getItemValue(row,"companyaccounting");
            accinfo.setCompanyflag("1".equals(iscompany));

            String isemployee = accountdm.getItemValue(row,"manaccounting");
            accinfo.setEmployeeflag("1".equals(isemployee));

            String isqty = accountdm.getItemValue(row,"NumberAccounting");
            accinfo.setQtyflag("1".equals(isqty));

            String isdepartment = accountdm.getItemValue(row,"deptaccounting");
            accinfo.setDeptflag("1".equals(isdepartment));

            String isproject = accountdm.getItemValue(row,"projectaccounting");
            accinfo.setProjectflag("1".equals(isproject));

            String isleaf = accountdm.getItemValue(row,"isleaf");
            accinfo.setLeaf("1".equals(isleaf));

            String foreignflag = accountdm.getItemValue(row,"foreignaccounting");
            accinfo.setFmflag("1".equals(foreignflag));

            accinfo.setForeignid(accountdm.getItemValue(row,"fmid"));

            accinfo.setExt1flag("1".equals(accountdm.getItemValue(row,"ext1flag")));
            accinfo.setExt2flag("1".equals(accountdm.getItemValue(row,"ext2flag")));
            accinfo.setExt3flag("1".equals(accountdm.getItemValue(row,"ext3flag")));
            accinfo.setExt4flag("1".equals(accountdm.getItemValue(row,"ext4flag")));
            accinfo.setExt5flag("1".equals(accountdm.getItemValue(row,"ext5flag")));
            accinfo.setExt6flag("1".equals(accountdm.getItemValue(row,"ext6flag")));

             // The one cashflag column drives three flags: "2" sets bank, "1" sets cash and "3"
             // sets cash equivalent. At most one of them is true, and any other value leaves all
             // three false.
             accinfo.setBankflag(accountdm.getItemValue(row,"cashflag").equals("2"));
             accinfo.setCashflag(accountdm.getItemValue(row,"cashflag").equals("1"));
             accinfo.setCashequflag(accountdm.getItemValue(row,"cashflag").equals("3"));
             String deficit = accountdm.getItemValue(row,"deficit");
             accinfo.setDeficit("1".equals(deficit));
             accinfo.setProfitlossflag(accountdm.getItemValue(row,"profitflag").equals("1"));
             String attcashflowid = accountdm.getItemValue(row,
                     "attcashflowid");
             String cashflowid = accountdm.getItemValue(row, "cashflowid");
             accinfo.setAttcashflowid(attcashflowid);
             accinfo.setCashflowid(cashflowid);
             // The account counts as a cash-flow account when either id is non-empty. For example,
             // attcashflowid "" with cashflowid "C1" gives true, and both empty gives false.
             accinfo.setCashflowflag(attcashflowid.length() > 0 ||
                                     cashflowid.length() > 0);
             // parseInt throws NumberFormatException if accountstage is empty or not numeric, so
             // the row must always carry a stage.
             accinfo.setAccountstage(Integer.parseInt(accountdm.getItemValue(row,"accountstage")));
             accinfo.setAccountsetid(accountdm.getItemValue(row,"accountsetid"));
             accinfo.setYprofit(accountdm.getItemValue(row,"yprofitflag").equals("1"));
             accinfo.setDprofit(accountdm.getItemValue(row,"dprofitflag").equals("1"));
             accinfo.setAccounttypeid(accountdm.getItemValue(row,"accounttypeid"));
             accinfo.setBusiflag(accountdm.getItemValue(row,"busiaccounting").equals("1"));
             accinfo.setAccounttypeflag(accountdm.getItemValue(row, "typeflag"));
             accinfo.setControlSystem(accountdm.getItemValue(row,"controlsystem"));
             accinfo.setUsestatus(accountdm.getItemValue(row,"usestatus"));
             return accinfo;
        }
    }
    
    /**
     * 按科目编码获取下级明细信息
     * @param con
     * @param accountcode
     * @param accountsetid
     * @return
     * @throws Exception 
     */
    public static List<TAccountInfo> getLeafAccountinfo(Connection con ,String accountcode,String accountsetid) throws Exception{
    	List<TAccountInfo> list = new ArrayList<TAccountInfo>();
    	 SqlSelect select = new SqlSelect("t_gl_account_v");
         select.column("*");
         // The pattern accountcode + ".%" matches only codes that continue after a dot, at any
         // depth. For example, "1001" matches "1001.01" and "1001.01.02", but not "1001" itself or
         // "10010". Combined with isleaf = "1", this returns only the bottom-level descendants.
         select.where("accountcode","like",accountcode + ".%",1);
         select.where("isleaf","1");
         select.where("accountsetid",accountsetid);
         
         ResultSet rs = null;
         try {
        	 // The ResultSet is converted to a DBTableModel right away, so all rows are in memory
        	 // before the loop and the ResultSet can be closed in the finally block.
        	 rs = SqlapiFactory.getDefault().execSelect(con,select);
        	 DBTableModel accountdm =  SqlapiFactory.getDefault().createFromRS(rs);
	
	         for (int row = 0; row < accountdm.getRowCount(); row++) {
	            // The object is added to the list before its fields are filled. That does not
	            // matter on failure, because an exception leaves the loop and the list is never
	            // returned.
	            TAccountInfo accinfo = new TAccountInfo(accountdm.getItemValue(row, "accountid"));
	            list.add(accinfo);
	            
	            accinfo.setFullname(accountdm.getItemValue(row, "fullname"));
	            String foreignid = accountdm.getItemValue(row, "fmid");
	            // fmflag is set to true here when fmid is non-empty, but the foreignaccounting
	            // assignment further down runs later, so the final fmflag is whatever that column
	            // says.
	            if(foreignid.length() > 0){
	            	accinfo.setForeignid(foreignid);
	            	accinfo.setFmflag(true);
	            }
	            // This method reads the unit from the column "unit", while getAccountinfo reads
	            // "unitid". Keep each name in line with the view if either method is changed.
	            String uomid = accountdm.getItemValue(row, "unit");
	            accinfo.setUomid(uomid);
	            accinfo.setUnitsid(accountdm.getItemValue(row, "unitsid"));
	            String direction = accountdm.getItemValue(row, "direction");
	            if (direction.length() > 0) {
	               accinfo.setDirection(Integer.valueOf(direction));
	            }
	            String isgoods = accountdm.getItemValue(row, "goodsaccounting");
	            accinfo.setGoodsflag("1".equals(isgoods));
	            String iscompany = accountdm.getItemValue(row, "companyaccounting");
	            accinfo.setCompanyflag("1".equals(iscompany));
	            String isemployee = accountdm.getItemValue(row, "manaccounting");
	            accinfo.setEmployeeflag("1".equals(isemployee));
	            String isqty = accountdm.getItemValue(row, "NumberAccounting");
	            accinfo.setQtyflag("1".equals(isqty));
	            String isdepartment = accountdm.getItemValue(row, "deptaccounting");
	            accinfo.setDeptflag("1".equals(isdepartment));
	            String isproject = accountdm.getItemValue(row, "projectaccounting");
	            accinfo.setProjectflag("1".equals(isproject));
	            String isleaf = accountdm.getItemValue(row, "isleaf");
	            accinfo.setLeaf("1".equals(isleaf));
	            String foreignflag = accountdm.getItemValue(row, "foreignaccounting");
	            accinfo.setFmflag("1".equals(foreignflag));
	            accinfo.setForeignid(accountdm.getItemValue(row, "fmid"));
	            accinfo.setExt1flag("1".equals(accountdm.getItemValue(row, "ext1flag")));
	            accinfo.setExt2flag("1".equals(accountdm.getItemValue(row, "ext2flag")));
	            accinfo.setExt3flag("1".equals(accountdm.getItemValue(row, "ext3flag")));
	            accinfo.setExt4flag("1".equals(accountdm.getItemValue(row, "ext4flag")));
	            accinfo.setExt5flag("1".equals(accountdm.getItemValue(row, "ext5flag")));
	            accinfo.setExt6flag("1".equals(accountdm.getItemValue(row, "ext6flag")));
	            String deficit = accountdm.getItemValue(row, "deficit");
	            accinfo.setDeficit("1".equals(deficit));
	            accinfo.setProfitlossflag(accountdm.getItemValue(row, "profitflag").equals("1"));
	             // The account set id comes from the parameter rather than the row, which is
	             // consistent with the query's accountsetid filter.
	             accinfo.setAccountsetid(accountsetid);
	             accinfo.setAccountstage(Integer.parseInt(accountdm.getItemValue(row, "accountstage")));
	             accinfo.setYprofit(accountdm.getItemValue(row, "yprofitflag").equals("1"));
	             accinfo.setDprofit(accountdm.getItemValue(row, "dprofitflag").equals("1"));
	             accinfo.setAccounttypeid(accountdm.getItemValue(row, "accounttypeid"));
	             accinfo.setBusiflag(accountdm.getItemValue(row, "busiaccounting").equals("1"));
	             accinfo.setAccounttypeflag(accountdm.getItemValue(row, "typeflag"));
	             accinfo.setControlSystem(accountdm.getItemValue(row, "controlsystem"));
	             accinfo.setUsestatus(accountdm.getItemValue(row,"usestatus"));
	         }
         } finally {
        	 // The ResultSet is closed on both success and failure. Closing it does not affect the
        	 // model that was already built.
        	 if (rs != null) {
        		 rs.close();
        	 }
         }
     // No matching leaf accounts gives an empty list, never null.
     return list;
    }

}
