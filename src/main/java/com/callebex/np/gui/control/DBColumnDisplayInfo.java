/*
 * Describes one model column. The name and type are fixed at construction, and the primary-key
 * flag and key sequence stay false and null until set. DBTableModel reads the type to decide
 * whether to sort numerically.
 */
package com.callebex.np.gui.control;

import java.io.Serializable;

/**
 * 数据模型的一列：数据库列名、类型(number, varchar, date)、标题、是否主键及主键序列
 */
public class DBColumnDisplayInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String colname;
    private String coltype;
    private String title;
    private boolean ispk;
    private String seqname;
    private String editcomptype;

    public DBColumnDisplayInfo(String colname, String coltype) {
        // Uses the column name as the title when none is given.
        this(colname, coltype, colname);
    }

    public DBColumnDisplayInfo(String colname, String coltype, String title) {
        this.colname = colname;
        this.coltype = coltype;
        this.title = title;
    }

    public String getColname() {
        return colname;
    }

    public String getColtype() {
        return coltype;
    }

    public boolean isIspk() {
        return ispk;
    }

    public void setIspk(boolean ispk) {
        this.ispk = ispk;
    }

    public String getSeqname() {
        return seqname;
    }

    public void setSeqname(String seqname) {
        this.seqname = seqname;
    }

    public void setEditcomptype(String editcomptype) {
        this.editcomptype = editcomptype;
    }
}
