/*
 * Wraps a table model for transfer; dbmodel stays null until setDbmodel is called.
 */
package com.callebex.np.communicate;

import com.callebex.np.gui.control.DBTableModel;

/**
 * 数据命令：携带一个数据模型
 */
public class DataCommand extends Command {
    private static final long serialVersionUID = 1L;
    private DBTableModel dbmodel;

    public DBTableModel getDbmodel() {
        return dbmodel;
    }

    public void setDbmodel(DBTableModel dbmodel) {
        this.dbmodel = dbmodel;
    }
}
