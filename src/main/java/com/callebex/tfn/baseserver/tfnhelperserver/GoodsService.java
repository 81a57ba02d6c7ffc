/*
 * Reads goods data from pub_goods by goodsid. It returns either one column named by the caller, or
 * the unit, aux name and lot flag bundled into a GoodsInfo. Neither method returns null or throws
 * when no row matches, so callers such as genStin can store the value directly.
 */
package com.callebex.tfn.baseserver.tfnhelperserver;

import com.callebex.np.gui.control.DBTableModel;
import com.callebex.tfn.base.tfnhelper.GoodsInfo;
import com.callebex.sqlserver.sqlapi.SqlSelect;
import com.callebex.sqlserver.sqlapi.SqlWheresubcond;
import com.callebex.sqlserver.sqlhelper.SqlExecHelper;

import java.sql.Connection;

/**
 * 货品信息(pub_goods)
 */
public class GoodsService {

    /**
     * 货品某一列的值；找不到货品时返回""
     */
    public static String getGoodsColValue(Connection con, String goodsid, String colname) throws Exception {
        SqlSelect select = new SqlSelect("pub_goods");
        // colname goes into the select as given and is used again to read the value back, so it
        // must be a real pub_goods column.
        select.addSelectcolumn(colname);
        // Unlike getInfoById, this lookup is not narrowed by account set, so only goodsid picks
        // the row; with several matches the first is used.
        select.where.addSubcond(new SqlWheresubcond("goodsid", "=", goodsid, 0));
        DBTableModel dm = SqlExecHelper.doSelect(con, select);
        return dm.getRowCount() == 0 ? "" : dm.getItemValue(0, colname);
    }

    /**
     * 账套中货品的信息；找不到货品时返回各项为""的信息
     */
    public static GoodsInfo getInfoById(Connection con, String accountsetid, String goodsid) throws Exception {
        SqlSelect select = new SqlSelect("pub_goods");
        select.addSelectcolumn("unitid");
        select.addSelectcolumn("auxname");
        select.addSelectcolumn("islot");
        select.where.addSubcond(new SqlWheresubcond("goodsid", "=", goodsid, 0));
        select.where.addSubcond(new SqlWheresubcond("accountsetid", "=", accountsetid, 0));
        DBTableModel dm = SqlExecHelper.doSelect(con, select);
        if (dm.getRowCount() == 0) return new GoodsInfo();
        return new GoodsInfo(dm.getItemValue(0, "unitid"), dm.getItemValue(0, "auxname"), dm.getItemValue(0, "islot"));
    }
}
