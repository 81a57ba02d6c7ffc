/*
 * Defines the column layout of voucher header rows and provides createCols, the shared builder
 * that the entry model also uses. Columns are typed number, varchar or date according to the array
 * that names them, and voucherid is flagged as the key with its sequence.
 */
package com.callebex.tfn.gl.client.voucher.dbmodel;

import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;

import java.util.Vector;

/**
 * 凭证头(t_gl_voucher)的数据模型，主键 voucherid 取自 t_gl_voucher_seq
 */
public class VoucherMasterDbmodel extends DBTableModel {
    private static final long serialVersionUID = 1L;

    public VoucherMasterDbmodel() {
        super(createCols(new String[]{"voucherid", "accountsetid", "accyear", "accmonth", "vouchertypeid", "attachments",
                "preparerid"}, new String[]{"voucherno", "serialnum"}, new String[]{"credate"}));
        getDBColumnDisplayInfo("voucherid").setIspk(true);
        getDBColumnDisplayInfo("voucherid").setSeqname("t_gl_voucher_seq");
    }

    /**
     * 按数值列、文本列、日期列建列
     */
    static Vector<DBColumnDisplayInfo> createCols(String[] numbers, String[] varchars, String[] dates) {
        Vector<DBColumnDisplayInfo> cols = new Vector<DBColumnDisplayInfo>();
        // Numbers go in first, then varchars, then dates, so a column's index depends on its array
        // and position; here voucherno lands at index 7.
        for (String c : numbers) cols.add(new DBColumnDisplayInfo(c, "number"));
        for (String c : varchars) cols.add(new DBColumnDisplayInfo(c, "varchar"));
        for (String c : dates) cols.add(new DBColumnDisplayInfo(c, "date"));
        return cols;
    }
}
