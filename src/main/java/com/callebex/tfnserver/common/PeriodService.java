/*
 * Reads and checks accounting-period state for an account set from the period tables, which are
 * t_sys_period_checkout, t_sys_period_grp and t_sys_period, plus t_sys_accountset. Simple lookups
 * return the checkout flag, the month count, the earliest open period, the latest closed period,
 * and a period's begin and end dates. onLastCheckOut and onNextCheckout combine onCheckOut with
 * the min/max lookups to decide whether a period sits at the boundary between closed and open
 * periods. Every method is static and runs on the caller's Connection, so the transaction and its
 * commit belong to the caller.
 */
package com.callebex.tfnserver.common;

import com.callebex.np.gui.control.DBTableModel;
import com.callebex.sqlserver.sqlapi.SqlSelect;
import com.callebex.sqlserver.sqlapi.SqlWheresubcond;
import com.callebex.sqlserver.sqlhelper.SqlExecHelper;

import java.sql.Connection;

/**
 *
 * <p>Description: 财务模块</p>
 *
 */
public class PeriodService {

    /**
     * 得到结账标志
     * @param con java.sql.Connection
     * @param accyear String
     * @param accmonth String
     * @return boolean
     * @throws Exception
     */
    public static boolean onCheckOut(Connection con,String accyear,
                                     String accmonth,
                                     String accountsetid)  throws Exception {

        // Looks up the single checkout row for this year, month and account set. A missing row is
        // reported as not checked out, and only the value "1" counts as checked out.
        SqlSelect select = new SqlSelect("t_sys_period_checkout");
        select.addSelectcolumn("checkout");
        select.where.addSubcond(new SqlWheresubcond("accyear","=",accyear,0));
        select.where.addSubcond(new SqlWheresubcond("accmonth","=",accmonth,0));
        select.where.addSubcond(new SqlWheresubcond("accountsetid","=",accountsetid,0));
        select.setForupdate(true);
        DBTableModel dm = SqlExecHelper.doSelect(con,select);
        if (dm==null || dm.getRowCount()==0) {
            return false;
        }
        else {
            return dm.getItemValue(0,"checkout").equals("1");
        }
    }

    /**
     * 得到t_sys_period_grp   monthcnt
     * @param con java.sql.Connection
     * @param accyear String
     * @param accountsetid String
     * @return String
     * @throws Exception
     */
    public static String getMonthperiod(Connection con,String accyear,
                                     String accountsetid)  throws Exception {

        // Returns the number of months configured for the year. When the year has no group row,
        // the default is "12" rather than an error.
        SqlSelect select = new SqlSelect("t_sys_period_grp");
        select.addSelectcolumn("monthcnt");
        select.where.addSubcond(new SqlWheresubcond("accyear","=",accyear,0));
        select.where.addSubcond(new SqlWheresubcond("accountsetid","=",accountsetid,0));
        select.setForupdate(true);
        DBTableModel dm = SqlExecHelper.doSelect(con,select);
        if (dm==null || dm.getRowCount()==0) {
            return "12";
        }
        else {
            return dm.getItemValue(0,"monthcnt");
        }
    }

    /**
     * 得到未结帐的最早期间
     * @param con java.sql.Connection
     * @param accountsetid String
     * @return DBTableModel
     * @throws Exception
     */
    public static DBTableModel getMinuncheckout(Connection con,
                                          String accountsetid)  throws Exception {

        // Only open periods (checkout = "0") are read, sorted by ascending logicmm. Callers read
        // row 0, so that row is the earliest open period, ordered by logicmm rather than by the
        // year and month strings.
        SqlSelect select = new SqlSelect("t_sys_period_checkout");
        select.addSelectcolumn("accyear");
        select.addSelectcolumn("accmonth");
        select.where.addSubcond(new SqlWheresubcond("accountsetid","=",accountsetid,0));
        select.where.addSubcond(new SqlWheresubcond("checkout","=","0",0));
        select.setForupdate(true);
        select.orderAsc("logicmm");
        return SqlExecHelper.doSelectOne(con,select);
    }

    /**
     * 得到已结帐的最大期间
     * @param con java.sql.Connection
     * @param accountsetid String
     * @return DBTableModel
     * @throws Exception
     */
    public static DBTableModel getMaxcheckout(Connection con,
                                          String accountsetid)  throws Exception {

        // Mirror of getMinuncheckout. Closed periods (checkout = "1") are sorted by descending
        // logicmm, so row 0 is the most recently closed period.
        SqlSelect select = new SqlSelect("t_sys_period_checkout");
        select.addSelectcolumn("accyear");
        select.addSelectcolumn("accmonth");
        select.where.addSubcond(new SqlWheresubcond("accountsetid","=",accountsetid,0));
        select.where.addSubcond(new SqlWheresubcond("checkout","=","1",0));
        select.orderDesc("logicmm");
        select.setForupdate(true);
        return SqlExecHelper.doSelectOne(con,select);
    }

    /**
     * 检查期间是否已结账或为最早的未结账期间
     * @param con java.sql.Connection
     * @param accyear String
     * @param accmonth String
     * @return boolean
     * @throws Exception
     */
    public static boolean onLastCheckOut(Connection con,String accyear,
                                     String accmonth,
                                     String accountsetid)  throws Exception {

       // Any closed period passes at once. Otherwise only the earliest open period passes. For
       // example, with months 1–3 closed and 4 onward open, asking for 2 or 4 gives true and
       // asking for 5 gives false.
       boolean ischeckout = onCheckOut(con,accyear,accmonth,accountsetid);
       if (ischeckout){
           return true;
       }
       // When no open period exists, the answer comes from the account set's glcheckout flag
       // instead of from the period table.
       DBTableModel dm = getMinuncheckout(con,accountsetid);
       if (dm==null || dm.getRowCount()==0){
           boolean isinit = isCheckInit(con,accountsetid);
           if (isinit){
              return true;
           }
           return false;
       }
       else{
           String year = dm.getItemValue(0,"accyear");
           String month = dm.getItemValue(0,"accmonth");
           // The comparison is exact string equality, so the year and month must be passed in the
           // same format the table stores, such as the same zero padding.
           if (year.equals(accyear)&&month.equals(accmonth)){
               return true;
           }
           return false;
       }
    }


    /**
     * 检查已结账的期间是否不是最大的已结账期间
     * @param con java.sql.Connection
     * @param accyear String
     * @param accmonth String
     * @return boolean
     * @throws Exception
     */
    public static boolean onNextCheckout(Connection con,String accyear,
                                     String accmonth,
                                     String accountsetid)  throws Exception {

       // True only for a closed period that is not the latest closed one. For example, with months
       // 1–3 closed, month 2 gives true, month 3 gives false (it is the latest), and month 4 gives
       // false (it is open).
       boolean ischeckout = onCheckOut(con,accyear,accmonth,accountsetid);
       if (!ischeckout){
           return false;
       }
       DBTableModel dm = getMaxcheckout(con,accountsetid);
       // With no closed period at all, the method returns false. The earlier onCheckOut test
       // normally rules this out, because the requested period would itself be closed.
       if (dm==null || dm.getRowCount()==0){
           return false;
       }
       else{
           String year = dm.getItemValue(0,"accyear");
           String month = dm.getItemValue(0,"accmonth");
           if (year.equals(accyear)&&month.equals(accmonth)){
               return false;
           }
           return true;
       }
    }

    /**
     * 上层是否初始化
     * @param con Connection
     * @param accountsetid String
     * @return boolean
     * @throws Exception
     */
    private static boolean isCheckInit(Connection con,String accountsetid)  throws Exception {

        // Reads the account set's glcheckout flag. A missing account-set row is an error rather
        // than false, so onLastCheckOut fails when the account set id is unknown.
        SqlSelect select = new SqlSelect("t_sys_accountset");
        select.addSelectcolumn("glcheckout");
        select.where.addSubcond(new SqlWheresubcond("accountsetid","=",accountsetid,0));
        select.setForupdate(true);
        DBTableModel dm = SqlExecHelper.doSelect(con,select);
        if (dm==null || dm.getRowCount()==0){
            throw new Exception("没有找到账套信息！");
        }
        else{
            String checkout = dm.getItemValue(0,"glcheckout");
            // A null or empty flag is treated as "0", so only an explicit "1" counts as
            // initialised.
            if (checkout == null || checkout.length()==0){
                checkout = "0";
            }
            return "1".equals(checkout);
        }
    }

    /**
     * 下一个期间是否存在
     * @param con java.sql.Connection
     * @param accountsetid String
     * @param accyear String
     * @param accmonth String
     * @return boolean
     * @throws Exception
     */
    public static boolean isNextExists(Connection con,String accountsetid,String accyear,
                                     String accmonth)  throws Exception {

        // Checks whether exactly the given year and month exist in t_sys_period. The method does
        // not compute the following period itself, so the caller must pass the year and month of
        // the period it wants to test.
        SqlSelect select = new SqlSelect("t_sys_period");
        select.addSelectcolumn("*");
        select.where.addSubcond(new SqlWheresubcond("accountsetid","=",accountsetid,0));
        select.where.addSubcond(new SqlWheresubcond("accyear","=",accyear,0));
        select.where.addSubcond(new SqlWheresubcond("accmonth","=",accmonth,0));
        DBTableModel dm = SqlExecHelper.doSelect(con,select);
        if (dm==null || dm.getRowCount()==0){
            return false;
        }
        else{
           return true;
        }
    }

    /**
     *
     * @param con Connection
     * @param accountsetid String
     * @param accyear String
     * @param accmonth String
     * @return String
     */
    public static String getEndDate(Connection con,String accountsetid,String accyear,
                                     String accmonth){
        String enddate = "";
         SqlSelect select = new SqlSelect("t_sys_period");
        select.addSelectcolumn("*");
        select.where.addSubcond(new SqlWheresubcond("accountsetid","=",accountsetid,0));
        select.where.addSubcond(new SqlWheresubcond("accyear","=",accyear,0));
        select.where.addSubcond(new SqlWheresubcond("accmonth","=",accmonth,0));
        DBTableModel dm = null;
        // Query failures are printed and not rethrown. They leave dm null, so the result is ""
        // just as when no row exists.
        try {
            dm = SqlExecHelper.doSelect(con,select);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        if (dm==null || dm.getRowCount()==0){
            return "";
        }
        else{
           //取得结束日期
            enddate = dm.getItemValue(0,"enddate");
            // Keeps only the first 10 characters, so a stored value such as "yyyy-MM-dd
            // HH:mm:ss.S" becomes "yyyy-MM-dd". Shorter values are returned unchanged.
            if(enddate.length() > 10){
               enddate = enddate.substring(0,10);
            }
        }
        return enddate;
    }

    /**
    *
    * @param con Connection
    * @param accountsetid String
    * @param accyear String
    * @param accmonth String
    * @return String
    */
   public static String getBeginDate(Connection con,String accountsetid,String accyear,
                                    String accmonth){
       String begindate = "";
        SqlSelect select = new SqlSelect("t_sys_period");
       select.addSelectcolumn("*");
       select.where.addSubcond(new SqlWheresubcond("accountsetid","=",accountsetid,0));
       select.where.addSubcond(new SqlWheresubcond("accyear","=",accyear,0));
       select.where.addSubcond(new SqlWheresubcond("accmonth","=",accmonth,0));
       DBTableModel dm = null;
       // As in getEndDate, an exception here is printed and swallowed, so the caller cannot tell a
       // query failure apart from a missing period, because both give "".
       try {
           dm = SqlExecHelper.doSelect(con,select);
       }
       catch (Exception e) {
           e.printStackTrace();
       }
       if (dm==null || dm.getRowCount()==0){
           return "";
       }
       else{
          //取得开始日期
           begindate = dm.getItemValue(0,"begindate");
           // Truncates to the first 10 characters, the date part, in the same way as the end date.
           if(begindate.length() > 10){
               begindate = begindate.substring(0,10);
            }
       }
       return begindate;
   }
}
