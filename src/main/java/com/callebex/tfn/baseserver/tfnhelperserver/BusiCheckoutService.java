/*
 * Answers two questions about period closing from t_busi_period_checkout for one account set:
 * whether a given business period is closed, and whether any period has been closed at all. Each
 * method runs a single select on the caller's connection and uses only the row count and the
 * checkout column.
 */
package com.callebex.tfn.baseserver.tfnhelperserver;

import com.callebex.np.gui.control.DBTableModel;
import com.callebex.sqlserver.sqlapi.SqlSelect;
import com.callebex.sqlserver.sqlapi.SqlWheresubcond;
import com.callebex.sqlserver.sqlhelper.SqlExecHelper;

import java.sql.Connection;

/**
 * 业务期间结账：结账标志在 t_busi_period_checkout，checkout 为"1"表示已结账
 */
public class BusiCheckoutService {

    /**
     * 账套的业务期间是否已结账；没有记录为未结账
     */
    public static boolean onCheckOut(Connection con, String accyear, String accmonth,
                                     String accountsetid) throws Exception {
        SqlSelect select = new SqlSelect("t_busi_period_checkout");
        select.addSelectcolumn("checkout");
        select.where.addSubcond(new SqlWheresubcond("accyear", "=", accyear, 0));
        select.where.addSubcond(new SqlWheresubcond("accmonth", "=", accmonth, 0));
        select.where.addSubcond(new SqlWheresubcond("accountsetid", "=", accountsetid, 0));
        // The per-period check flags its select for update, which the account-set-wide check in
        // onCheckBusiOut does not.
        select.setForupdate(true);
        DBTableModel dm = SqlExecHelper.doSelect(con, select);
        // The row count is tested first, so item 0 is read only when a row exists. Only the first
        // row's flag counts, and any value other than "1" means the period is open.
        return dm.getRowCount() > 0 && dm.getItemValue(0, "checkout").equals("1");
    }

    /**
     * 业务系统是否已经启用：账套已有结账的业务期间
     */
    public static boolean onCheckBusiOut(Connection con, String accountsetid) throws Exception {
        SqlSelect select = new SqlSelect("t_busi_period_checkout");
        select.addSelectcolumn("checkout");
        select.where.addSubcond(new SqlWheresubcond("accountsetid", "=", accountsetid, 0));
        select.where.addSubcond(new SqlWheresubcond("checkout", "=", "1", 0));
        return SqlExecHelper.doSelectOne(con, select).getRowCount() > 0;
    }
}
