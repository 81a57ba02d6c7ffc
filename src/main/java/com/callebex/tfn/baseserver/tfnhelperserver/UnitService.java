/*
 * Looks up units of measure in t_busi_units_dtl within one account set. It returns the conversion
 * rate of a single unit, or the basic unit of a unit group, found by its isbasic flag. Both use
 * the first matching row and signal absence with "" or null rather than throwing.
 */
package com.callebex.tfn.baseserver.tfnhelperserver;

import com.callebex.np.gui.control.DBTableModel;
import com.callebex.sqlserver.sqlapi.SqlSelect;
import com.callebex.sqlserver.sqlapi.SqlWheresubcond;
import com.callebex.sqlserver.sqlhelper.SqlExecHelper;

import java.sql.Connection;

/**
 * 计量单位(t_busi_units_dtl，每个单位属于一个计量单位组)
 */
public class UnitService {

    /**
     * 单位对所在单位组基本单位的换算率；没有该单位时返回""
     */
    public static String getConverrate(Connection con, String accountsetid, String unitid) throws Exception {
        SqlSelect select = new SqlSelect("t_busi_units_dtl");
        select.addSelectcolumn("converrate");
        select.where.addSubcond(new SqlWheresubcond("unitid", "=", unitid, 0));
        select.where.addSubcond(new SqlWheresubcond("accountsetid", "=", accountsetid, 0));
        DBTableModel dm = SqlExecHelper.doSelect(con, select);
        // The rate comes back as stored text; "" means the unit was not found, so callers must
        // check it before parsing it as a number.
        return dm.getRowCount() == 0 ? "" : dm.getItemValue(0, "converrate");
    }

    /**
     * 单位组的基本单位：{unitid, 单位名称}；没有基本单位时返回null
     */
    public static String[] getBasicUnit(Connection con, String accountsetid, String unitsid) throws Exception {
        SqlSelect select = new SqlSelect("t_busi_units_dtl");
        select.addSelectcolumn("unitid");
        select.addSelectcolumn("unit");
        select.where.addSubcond(new SqlWheresubcond("unitsid", "=", unitsid, 0));
        select.where.addSubcond(new SqlWheresubcond("isbasic", "=", "1", 0));
        select.where.addSubcond(new SqlWheresubcond("accountsetid", "=", accountsetid, 0));
        // If a group has more than one row flagged basic, only the first is returned.
        DBTableModel dm = SqlExecHelper.doSelect(con, select);
        if (dm.getRowCount() == 0) return null;
        return new String[] { dm.getItemValue(0, "unitid"), dm.getItemValue(0, "unit") };
    }
}
