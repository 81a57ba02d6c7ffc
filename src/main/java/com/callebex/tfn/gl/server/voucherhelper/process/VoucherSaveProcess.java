/*
 * Promotes one staged voucher to the permanent tables in a fixed order. It checks that debits
 * equal credits, works out the next voucher number for the type and period, and saves the header.
 * It then points every entry at the new header id, saves the entries, and deletes the staged rows.
 */
package com.callebex.tfn.gl.server.voucherhelper.process;

import com.callebex.np.auth.TUserinfo;
import com.callebex.np.communicate.ResultCommand;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.utils.DecimalHelper;
import com.callebex.sqlserver.sqlapi.SqlDelete;
import com.callebex.sqlserver.sqlapi.SqlSelect;
import com.callebex.sqlserver.sqlapi.SqlapiFactory;
import com.callebex.sqlserver.sqlhelper.SqlExecHelper;
import com.callebex.tfn.gl.client.voucher.dbmodel.VoucherEntryDbmodel;
import com.callebex.tfn.gl.client.voucher.dbmodel.VoucherMasterDbmodel;

import java.sql.Connection;

/**
 * 凭证保存：把暂存表中导入的一张凭证保存为正式凭证(t_gl_voucher, t_gl_voucherentry)；不提交事务
 */
public class VoucherSaveProcess {

    /**
     * master 为凭证头一行，entries 为它的分录，tempid 为暂存表(t_gl_voucher_temp)中的凭证id。
     * 借贷合计须相等；凭证取该凭证字在该期间的下一个凭证号(凭证字简称加按凭证号长度补零的号码)，
     * 凭证与分录取新的id存入正式表，暂存表中的这张凭证随之删除
     */
    public VoucherSaveResult importVoucher(Connection con, VoucherMasterDbmodel master, VoucherEntryDbmodel entries,
                                           String tempid, TUserinfo userinfo) throws Exception {
        // Totals start as empty strings and are summed row by row to 2 decimals.
        String debit = "";
        String credit = "";
        for (int row = 0; row < entries.getRowCount(); row++) {
            debit = DecimalHelper.add(debit, entries.getItemValue(row, "debit"), 2);
            credit = DecimalHelper.add(credit, entries.getItemValue(row, "credit"), 2);
        }
        // Debits of 100 and 50 against a single 150 credit pass, while 149.99 against 150 throws
        // before anything is written.
        if (DecimalHelper.comparaDecimal(debit, credit) != 0) {
            throw new Exception("借方合计" + debit + "不等于贷方合计" + credit + "，凭证不平衡");
        }
        SqlSelect select = new SqlSelect("t_gl_vouchertype");
        select.addSelectcolumn("*");
        select.where("vouchertypeid", master.getItemValue(0, "vouchertypeid"));
        DBTableModel typedm = SqlExecHelper.doSelect(con, select);
        select = new SqlSelect("t_gl_voucher");
        select.addSelectcolumn("voucherno");
        select.where("accountsetid", userinfo.getAccountsetid());
        select.where("accyear", master.getItemValue(0, "accyear"));
        select.where("accmonth", master.getItemValue(0, "accmonth"));
        select.where("vouchertypeid", master.getItemValue(0, "vouchertypeid"));
        // The account set comes from userinfo, while year, month and voucher type come from the
        // master row.
        DBTableModel nodm = SqlExecHelper.doSelect(con, select);
        String maxno = "0";
        // Numbers are compared as decimals rather than as text, so "10" beats "9". With no rows,
        // maxno stays "0" and the first voucher gets number 1.
        for (int row = 0; row < nodm.getRowCount(); row++) {
            if (DecimalHelper.comparaDecimal(nodm.getItemValue(row, "voucherno"), maxno) > 0) {
                maxno = nodm.getItemValue(row, "voucherno");
            }
        }
        StringBuilder voucherno = new StringBuilder(DecimalHelper.add(maxno, "1", 0));
        while (voucherno.length() < Integer.parseInt(typedm.getItemValue(0, "serialnumlen"))) voucherno.insert(0, '0');

        master.setItemValue(0, "voucherid", "");
        master.setItemValue(0, "voucherno", voucherno.toString());
        // serialnum is the voucher type's short name followed by the padded number.
        master.setItemValue(0, "serialnum", typedm.getItemValue(0, "shortname") + voucherno);
        master.setdbStatus(0, 1);
        ResultCommand masterresult = SqlExecHelper.doSave(con, master, "t_gl_voucher", "t_gl_voucher");
        // The new voucherid is read from the header's save result, which is why the header must be
        // saved before the entries.
        String voucherid = masterresult.getLineresult(0).getValueAt(master.getColumnindex("voucherid"));
        for (int row = 0; row < entries.getRowCount(); row++) {
            // Each entry drops its staged id and is pointed at the new header.
            entries.setItemValue(row, "entryid", "");
            entries.setItemValue(row, "voucherid", voucherid);
            entries.setdbStatus(row, 1);
        }
        SqlExecHelper.doSave(con, entries, "t_gl_voucherentry", "t_gl_voucherentry");

        // Staged entries are deleted before the staged header, both matched by tempid.
        String[] temptables = {"t_gl_voucherentry_temp", "t_gl_voucher_temp"};
        for (String table : temptables) {
            SqlDelete delete = new SqlDelete();
            delete.table(table);
            delete.where("voucherid", tempid);
            SqlapiFactory.getDefault().execDelete(con, delete);
        }
        return new VoucherSaveResult(masterresult);
    }
}
