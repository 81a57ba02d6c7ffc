/*
 * Generates the next document number for a bill type in an account set. It reads the numbering
 * rule and picks a counter key from the rule's reset mode. It then reads the counter with
 * for-update requested and either increments it or creates it at 1. Finally it joins the prefix,
 * the date part and the zero-padded serial. Nothing is committed here, so the counter change
 * belongs to the caller's transaction.
 */
package com.callebex.tfn.baseserver.billno;

import com.callebex.np.gui.control.DBTableModel;
import com.callebex.sqlserver.sqlapi.SqlInsert;
import com.callebex.sqlserver.sqlapi.SqlSelect;
import com.callebex.sqlserver.sqlapi.SqlUpdate;
import com.callebex.sqlserver.sqlapi.SqlWheresubcond;
import com.callebex.sqlserver.sqlapi.SqlapiFactory;
import com.callebex.sqlserver.sqlhelper.SqlExecHelper;

import java.sql.Connection;

/**
 * 单据编号：按 t_busi_billno_rule 的规则生成，编号为 前缀+日期部分+流水号。
 * 日期部分由 dateformat 中的 yyyy、yy、mm 换成会计年度与月份；流水号按 numlen 补零，
 * reset 为1时每年、为2时每月从1重新开始，流水号记在 t_busi_billno_counter
 */
public class BillNoService {

    public static String getBillNo(Connection con, String billtypes, String accyear, String accmonth,
                                   String accountsetid) throws Exception {
        SqlSelect select = new SqlSelect("t_busi_billno_rule");
        select.addSelectcolumn("*");
        select.where.addSubcond(new SqlWheresubcond("accountsetid", "=", accountsetid, 0));
        select.where.addSubcond(new SqlWheresubcond("billtypes", "=", billtypes, 0));
        // Only the first matching rule is used.
        DBTableModel rule = SqlExecHelper.doSelectOne(con, select);
        if (rule.getRowCount() == 0) {
            throw new Exception("没有找到单据类型" + billtypes + "的编号规则");
        }
        String ruleid = rule.getItemValue(0, "ruleid");
        // A single-digit month is padded, e.g. 3 becomes 03, so counter keys and date parts always
        // use two digits.
        String month = accmonth.length() == 1 ? "0" + accmonth : accmonth;
        String reset = rule.getItemValue(0, "reset");
        // Reset 1 gives the key accyear, and reset 2 gives accyear followed by the padded month.
        // Any other value gives the constant 0, so the counter never restarts.
        String resetkey = reset.equals("1") ? accyear : reset.equals("2") ? accyear + month : "0";

        select = new SqlSelect("t_busi_billno_counter");
        select.addSelectcolumn("curno");
        select.where.addSubcond(new SqlWheresubcond("ruleid", "=", ruleid, 0));
        select.where.addSubcond(new SqlWheresubcond("resetkey", "=", resetkey, 1));
        // The counter row is requested with for-update before it is changed.
        select.setForupdate(true);
        DBTableModel counter = SqlExecHelper.doSelect(con, select);
        long curno;
        // When no counter exists for this key yet, this number is 1 and a counter row holding 1 is
        // created.
        if (counter.getRowCount() == 0) {
            curno = 1;
            SqlInsert insert = new SqlInsert();
            insert.table("t_busi_billno_counter");
            insert.columnvalue("ruleid", ruleid, 0);
            insert.columnvalue("resetkey", resetkey, 1);
            insert.columnvalue("curno", "1", 0);
            SqlapiFactory.getDefault().execInsert(con, insert);
        } else {
            // The stored value is the last number issued, so the next number is one more.
            curno = Long.parseLong(counter.getItemValue(0, "curno")) + 1;
            SqlUpdate update = new SqlUpdate();
            update.table("t_busi_billno_counter");
            update.columnvalue("curno", String.valueOf(curno), 0);
            update.where.addSubcond(new SqlWheresubcond("ruleid", "=", ruleid, 0));
            update.where.addSubcond(new SqlWheresubcond("resetkey", "=", resetkey, 1));
            SqlapiFactory.getDefault().execUpdate(con, update);
        }
        // yyyy is replaced before yy; otherwise yy would consume half of yyyy. For example, format
        // yyyymm gives the full year followed by the two-digit month.
        String datepart = rule.getItemValue(0, "dateformat").replace("yyyy", accyear)
                .replace("yy", accyear.length() > 2 ? accyear.substring(2) : accyear).replace("mm", month);
        String numlen = rule.getItemValue(0, "numlen");
        // Leading zeros are added up to numlen; an empty numlen means no padding. Longer numbers
        // are not cut, e.g. numlen 4 turns 7 into 0007 and leaves 12345 as it is.
        String no = String.valueOf(curno);
        while (numlen.length() > 0 && no.length() < Integer.parseInt(numlen)) no = "0" + no;
        // For example, prefix PO, the date part and serial 0007 are concatenated in that order.
        return rule.getItemValue(0, "prefix") + datepart + no;
    }
}
