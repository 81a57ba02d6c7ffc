package com.callebex.tfn.baseserver.tfnhelperserver;

import com.callebex.np.gui.control.DBTableModel;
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
        select.addSelectcolumn(colname);
        select.where.addSubcond(new SqlWheresubcond("goodsid", "=", goodsid, 0));
        DBTableModel dm = SqlExecHelper.doSelect(con, select);
        return dm.getRowCount() == 0 ? "" : dm.getItemValue(0, colname);
    }
}
