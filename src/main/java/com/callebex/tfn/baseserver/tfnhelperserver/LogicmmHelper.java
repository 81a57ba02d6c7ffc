/*
 * Maps a business date to its accounting year and month by finding the account set's t_sys_period
 * row whose begin and end dates enclose it. getInitAccYearMonth passes straight through, so
 * opening documents resolve their period the same way as ordinary ones.
 */
package com.callebex.tfn.baseserver.tfnhelperserver;

import com.callebex.np.gui.control.DBTableModel;
import com.callebex.sqlserver.sqlapi.SqlSelect;
import com.callebex.sqlserver.sqlapi.SqlWheresubcond;
import com.callebex.sqlserver.sqlhelper.SqlExecHelper;
import com.callebex.tfn.manager.accountset.TAccyearmonthInfo;

import java.sql.Connection;

/**
 * 日期所属的会计期间(t_sys_period)
 */
public class LogicmmHelper {

    /**
     * 日期(yyyy-MM-dd 或 yyyy-MM-dd HH:mm:ss)所在的会计期间；没有时返回null
     */
    public static TAccyearmonthInfo getAccYearMonth(Connection con, String date, String accountsetid) throws Exception {
        SqlSelect select = new SqlSelect("t_sys_period");
        select.addSelectcolumn("accyear");
        select.addSelectcolumn("accmonth");
        select.where.addSubcond(new SqlWheresubcond("accountsetid", "=", accountsetid, 0));
        // Both bounds are inclusive, so a date on a period's first or last day belongs to that
        // period.
        select.where.addSubcond(new SqlWheresubcond("begindate", "<=", date, 2));
        select.where.addSubcond(new SqlWheresubcond("enddate", ">=", date, 2));
        DBTableModel dm = SqlExecHelper.doSelectOne(con, select);
        // A date outside every period gives null, which callers must check before reading the year
        // or month.
        if (dm.getRowCount() == 0) return null;
        return new TAccyearmonthInfo(dm.getItemValue(0, "accyear"), dm.getItemValue(0, "accmonth"));
    }

    /**
     * 期初单据的会计期间：业务日期所在的会计期间；没有时返回null
     */
    public static TAccyearmonthInfo getInitAccYearMonth(Connection con, String date, String accountsetid) throws Exception {
        return getAccYearMonth(con, date, accountsetid);
    }
}
