/*
 * Builds a table model whose columns are eight connection-pool settings, all typed varchar,
 * including the numeric limits maxActive, maxIdle and maxWait.
 */
package com.callebex.tfnserver.admin.configdb;

import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;

import java.util.Vector;

/**
 * 连接池设置文件的一行，列名即设置项名
 */
public class DbcpDbmodel extends DBTableModel {
    private static final long serialVersionUID = 1L;

    public DbcpDbmodel() {
        super(createCols());
    }

    static Vector<DBColumnDisplayInfo> createCols() {
        Vector<DBColumnDisplayInfo> cols = new Vector<DBColumnDisplayInfo>();
        // Column order follows this array, so name is index 0 and maxWait is index 7.
        String[] names = {"name", "username", "password", "driverClassName", "url", "maxActive", "maxIdle", "maxWait"};
        for (String name : names) cols.add(new DBColumnDisplayInfo(name, "varchar"));
        return cols;
    }
}
