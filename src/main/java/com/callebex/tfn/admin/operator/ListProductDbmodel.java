/*
 * Defines an empty table model for licensed products, with the product id and name as text and the
 * licensed client count as a number column.
 */
package com.callebex.tfn.admin.operator;

import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;

import java.util.Vector;

/**
 * 授权的产品：产品ID、产品名称、授权站点数
 */
public class ListProductDbmodel extends DBTableModel {
    private static final long serialVersionUID = 1L;

    public ListProductDbmodel() {
        super(createCols());
    }

    static Vector<DBColumnDisplayInfo> createCols() {
        Vector<DBColumnDisplayInfo> cols = new Vector<DBColumnDisplayInfo>();
        cols.add(new DBColumnDisplayInfo("productid", "varchar", "产品ID"));
        cols.add(new DBColumnDisplayInfo("productname", "varchar", "产品名称"));
        // clientcount is the only number column in this model.
        cols.add(new DBColumnDisplayInfo("clientcount", "number", "授权站点数"));
        return cols;
    }
}
