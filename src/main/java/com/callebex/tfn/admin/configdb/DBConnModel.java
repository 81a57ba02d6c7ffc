/*
 * Defines an empty table model for database connection settings, with one column per setting,
 * including the pool size and wait settings.
 */
package com.callebex.tfn.admin.configdb;

import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;

import java.util.Vector;

/**
 * 数据库连接设置：数据库类型、地址、端口、实例名、用户、密码及连接池大小
 */
public class DBConnModel extends DBTableModel {
    private static final long serialVersionUID = 1L;

    public DBConnModel() {
        super(createCols());
    }

    static Vector<DBColumnDisplayInfo> createCols() {
        Vector<DBColumnDisplayInfo> cols = new Vector<DBColumnDisplayInfo>();
        String[] names = {"dbtype", "ip", "port", "sid", "username", "userpassword", "maxActive", "maxIdle", "maxWait"};
        // Every column is varchar, so the port and pool numbers are kept as text.
        for (String name : names) cols.add(new DBColumnDisplayInfo(name, "varchar"));
        return cols;
    }
}
