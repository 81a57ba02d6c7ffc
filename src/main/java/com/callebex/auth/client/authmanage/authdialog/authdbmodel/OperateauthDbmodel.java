/*
 * Table models for authorization rows. createCols builds the shared column list, and each model
 * passes in its own owner column and sequence name, so group and operator rows differ only in
 * those two values.
 */
package com.callebex.auth.client.authmanage.authdialog.authdbmodel;

import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;

import java.util.Vector;

/**
 * 操作员的授权项 t_operator_auth；新增行的seqid取自序列t_operator_auth_seq
 */
public class OperateauthDbmodel extends DBTableModel {
    private static final long serialVersionUID = 1L;

    public OperateauthDbmodel() {
        super(createCols("operatorid", "t_operator_auth_seq"));
    }

    /**
     * seqid(主键)、账套、授权对象列、授权项名称与授权值
     */
    static Vector<DBColumnDisplayInfo> createCols(String idcol, String seqname) {
        // Column positions follow the add order, from seqid at 0 to authitemvalue at 4, and every
        // call builds a fresh Vector, so two models never share a column list through this method.
        Vector<DBColumnDisplayInfo> cols = new Vector<DBColumnDisplayInfo>();
        DBColumnDisplayInfo col = new DBColumnDisplayInfo("seqid", "number");
        col.setIspk(true);
        col.setSeqname(seqname);
        cols.add(col);
        cols.add(new DBColumnDisplayInfo("accountsetid", "number"));
        cols.add(new DBColumnDisplayInfo(idcol, "number"));
        cols.add(new DBColumnDisplayInfo("authitemname", "varchar"));
        cols.add(new DBColumnDisplayInfo("authitemvalue", "varchar"));
        return cols;
    }
}
