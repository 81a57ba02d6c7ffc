/*
 * Exercises the Smart single-table, master-detail and tree save and delete commands against
 * period, voucher and goods tables. keyed marks a key column and its sequence so saves fill empty
 * keys. deleteMD builds the master-detail delete parameters, to which each test appends masterpkid
 * and detailpkid. Tests check both the returned keys and the rows left behind. They also cover
 * refusals for a closed business period, a missing master and deleting a master's last detail.
 */
package com.callebex.smartserver.processor;

import com.callebex.np.communicate.ResultCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.npserver.server.ServerTestSupport;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SmartProcessorTest extends ServerTestSupport {
    /**
     * Empty values in the marked column are filled from the named sequence when saved, as the
     * returned keys show.
     */
    static DBTableModel keyed(DBTableModel dm, String pk, String seq) {
        dm.getDBColumnDisplayInfo(pk).setIspk(true);
        dm.getDBColumnDisplayInfo(pk).setSeqname(seq);
        return dm;
    }

    static ServerResponse saveMD(String auth, DBTableModel master, DBTableModel detail) {
        return send(auth, "Smart:总单细目数据保存", params("mastertable", "t_sys_period_grp", "masterview", "t_sys_period_grp",
                "detailtable", "t_sys_period", "detailview", "t_sys_period", "masterpkcolname", "masterid"), data(master), data(detail));
    }

    static ServerResponse deleteMD(String auth, String command, String... more) {
        // With allownodtl 0, a detail delete that would leave its master without details is
        // refused.
        String[] p = {"mastertable", "t_sys_period_grp", "detailtable", "t_sys_period", "masterpkcolname", "masterid",
                "detailpkcolname", "periodid", "allownodtl", "0"};
        // The fixed pairs come first and the extra pairs follow, keeping the name, value
        // alternation that params expects.
        String[] all = java.util.Arrays.copyOf(p, p.length + more.length);
        System.arraycopy(more, 0, all, p.length, more.length);
        return send(auth, command, params(all));
    }

    @Test
    void singleTableSaveReturnsTheKeysAndDeleteGoesByKey() throws Exception {
        String auth = session("1", "1", "7001");
        DBTableModel dm = keyed(model(new String[]{"masterid", "accyear", "accountsetid"}, "", "2024", "7001"), "masterid", "t_sys_period_grp_seq");
        ServerResponse resp = send(auth, "Smart:单表元件数据保存", params("tablename", "t_sys_period_grp", "viewname", "t_sys_period_grp"), data(dm));
        assertOk(resp);
        // The key at index 1 of the response is the masterid written, and the delete by key uses
        // it.
        String id = ((ResultCommand) resp.commandAt(1)).getLineresult(0).getValueAt(0);
        assertEquals(id, query("select masterid from t_sys_period_grp where accountsetid = 7001").getItemValue(0, "masterid"));
        assertOk(send(auth, "Smart:单表元件数据删除", params("tablename", "t_sys_period_grp", "pkcolname", "masterid", "pkvalue", id)));
        assertEquals(0, query("select * from t_sys_period_grp where accountsetid = 7001").getRowCount());
    }

    @Test
    void masterDetailSaveLinksTheDetailsAndIsRefusedInAClosedPeriod() throws Exception {
        String auth = session("1", "1", "7002");
        String[] mcols = {"masterid", "accyear", "accmonth", "accountsetid"};
        String[] dcols = {"periodid", "masterid", "accyear", "accmonth", "accountsetid"};
        DBTableModel master = keyed(model(mcols, "", "2024", "3", "7002"), "masterid", "t_sys_period_grp_seq");
        // Both detail rows leave periodid and masterid empty. The save fills masterid with the new
        // master's key, which the second detail row confirms.
        DBTableModel detail = keyed(model(dcols, "", "", "2024", "1", "7002", "", "", "2024", "2", "7002"), "periodid", "t_sys_period_seq");
        ServerResponse resp = saveMD(auth, master, detail);
        assertOk(resp);
        String id = ((ResultCommand) resp.commandAt(1)).getLineresult(0).getValueAt(0);
        DBTableModel rows = query("select masterid from t_sys_period where accountsetid = 7002");
        assertEquals(2, rows.getRowCount());
        assertEquals(id, rows.getItemValue(1, "masterid"));

        // Closing business period 2024 month 3 for account set 7002 makes a new master for that
        // month be refused. The master count stays at one.
        sql("insert into t_busi_period_checkout (accountsetid, accyear, accmonth, checkout) values (7002, 2024, 3, 1)");
        master = keyed(model(mcols, "", "2024", "3", "7002"), "masterid", "t_sys_period_grp_seq");
        assertEquals("-Error:业务期间2024年3月已经结账，不能保存数据", status(saveMD(auth, master, detail.copyStruct())));
        assertEquals(1, query("select * from t_sys_period_grp where accountsetid = 7002").getRowCount());
    }

    @Test
    void masterDeleteTakesItsDetailsWithIt() throws Exception {
        // Master 7031 has details 7031 and 7032, and master 7032 has detail 7033.
        sql("insert into t_sys_period_grp (masterid, accyear, accountsetid) values (7031, 2024, 7003), (7032, 2024, 7003)",
                "insert into t_sys_period (periodid, masterid, accountsetid) values (7031, 7031, 7003), (7032, 7031, 7003), (7033, 7032, 7003)");
        String auth = session("1", "1", "7003");
        assertOk(deleteMD(auth, "Smart:总单元件数据删除", "masterpkid", "7031"));
        assertEquals(1, query("select * from t_sys_period_grp where accountsetid = 7003").getRowCount());
        assertEquals("7033", query("select periodid from t_sys_period where accountsetid = 7003").getItemValue(0, "periodid"));
        // Master 7032 exists under 7003 but is not found from a session in 7009, so the lookup is
        // limited to the session's account set.
        assertEquals("-Error:找不到7032对应的总单", status(deleteMD(session("1", "1", "7009"), "Smart:总单元件数据删除", "masterpkid", "7032")));
    }

    @Test
    void detailDeleteKeepsTheLastDetail() throws Exception {
        sql("insert into t_sys_period_grp (masterid, accyear, accountsetid) values (7041, 2024, 7004)",
                "insert into t_sys_period (periodid, masterid, accountsetid) values (7041, 7041, 7004), (7042, 7041, 7004)");
        String auth = session("1", "1", "7004");
        // Deleting 7041 leaves 7042. Deleting 7042 would leave master 7041 with no details and is
        // refused, so 7042 remains.
        assertOk(deleteMD(auth, "Smart:细单元件数据删除", "masterpkid", "7041", "detailpkid", "7041"));
        assertEquals("-Error:删除后将没有明细，不允许删除!", status(deleteMD(auth, "Smart:细单元件数据删除", "masterpkid", "7041", "detailpkid", "7042")));
        assertEquals("7042", query("select periodid from t_sys_period where accountsetid = 7004").getItemValue(0, "periodid"));
    }

    @Test
    void unchangedMasterSavesItsEditedDetails() throws Exception {
        sql("insert into t_sys_period_grp (masterid, accyear, accountsetid) values (25021, 2024, 25002)",
                "insert into t_sys_period (periodid, masterid, accmonth, accountsetid) values (25021, 25021, 1, 25002)");
        DBTableModel master = keyed(model(new String[]{"masterid", "accyear", "accmonth"}, "25021", "2024", "1"), "masterid", "x");
        DBTableModel detail = keyed(model(new String[]{"periodid", "masterid", "accmonth"}, "25021", "25021", "2"), "periodid", "x");
        // The master has status 0 and the detail status 2, and the existing detail's accmonth
        // changes from 1 to 2.
        master.setdbStatus(0, 0);
        detail.setdbStatus(0, 2);
        assertOk(saveMD(session("1", "1", "25002"), master, detail));
        assertEquals("2", query("select accmonth from t_sys_period where periodid = 25021").getItemValue(0, "accmonth"));
    }

    @Test
    void detailDeleteChecksTheMasterOfTheDetail() throws Exception {
        // Voucher 25031 is in the closed March and has two entries. Voucher 25032 is in April with
        // one entry, and 25033 is in April with two.
        sql("insert into t_gl_voucher (voucherid, accyear, accmonth, accountsetid) values (25031, 2024, 3, 25003), (25032, 2024, 4, 25003),"
                        + " (25033, 2024, 4, 25003)",
                "insert into t_gl_voucherentry (entryid, voucherid) values (25031, 25031), (25032, 25031), (25033, 25032), (25034, 25033), (25035, 25033)",
                "insert into t_busi_period_checkout (accountsetid, accyear, accmonth, checkout) values (25003, 2024, 3, 1)");
        String auth = session("1", "1", "25003");
        String[] p = {"mastertable", "t_gl_voucher", "detailtable", "t_gl_voucherentry", "masterpkcolname", "voucherid",
                "detailpkcolname", "entryid", "allownodtl", "0", "masterpkid", "25033", "detailpkid", "25031"};
        // masterpkid is 25033, but entry 25031 belongs to voucher 25031. The refusal names March,
        // so the period check uses the entry's own master.
        assertEquals("-Error:总单业务期间2024年3月已经结账，不能删除明细", status(send(auth, "Smart:细单元件数据删除", params(p))));
        // Index 13 holds detailpkid's value. Entry 25033 is the only entry of voucher 25032, so
        // deleting it is refused for leaving no details.
        p[13] = "25033";
        assertEquals("-Error:删除后将没有明细，不允许删除!", status(send(auth, "Smart:细单元件数据删除", params(p))));
        // All five entries survive both refusals.
        assertEquals(5, query("select * from t_gl_voucherentry where voucherid in (25031, 25032, 25033)").getRowCount());
    }

    @Test
    void treeSaveWritesTheRows() throws Exception {
        String auth = session("1", "1", "7005");
        // A parent 01 with isleaf 0 and a child 0101 with isleaf 1 are saved together, and both
        // generated keys come back.
        DBTableModel dm = keyed(model(new String[]{"goodsid", "goodscode", "isleaf", "accountsetid"}, "", "01", "0", "7005", "", "0101", "1", "7005"),
                "goodsid", "pub_goods_seq");
        ServerResponse resp = send(auth, "Smart:树状结构数据保存", params("tablename", "pub_goods", "viewname", "pub_goods"), data(dm));
        assertOk(resp);
        assertEquals(2, ((ResultCommand) resp.commandAt(1)).getLineresultCount());
        assertEquals("0101", query("select goodscode from pub_goods where accountsetid = 7005 and isleaf = 1").getItemValue(0, "goodscode"));
    }
}
