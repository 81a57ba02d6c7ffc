/*
 * A row of string cells indexed by column, plus a status that starts at 0. setValueAt only
 * replaces an existing cell, so the row must already be that wide.
 */
package com.callebex.np.communicate;

import java.util.Vector;

/**
 * 一行记录：按列序号存放的值，及该行的数据库状态
 */
public class RecordTrunk extends Vector<String> {
    private static final long serialVersionUID = 1L;
    private int dbstatus;

    public String getValueAt(int col) {
        return elementAt(col);
    }

    public void setValueAt(int col, String value) {
        setElementAt(value, col);
    }

    public int getDbstatus() {
        return dbstatus;
    }

    public void setDbstatus(int dbstatus) {
        this.dbstatus = dbstatus;
    }
}
