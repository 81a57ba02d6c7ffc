/*
 * Exercises operator administration commands against the database. Each test seeds rows in an id
 * range of its own with sql(), opens a session, and sends commands or "tpexp:保存" saves that carry
 * a ServerEvent. It reads results back with value() or from reply models. The covered areas are
 * clearing and changing passwords, operator-to-group saves, status propagation to membership rows,
 * group deletion, operator account-set replacement, and hidden columns per operator or group. The
 * helpers build the DBTableModel each save needs, including the key column and its sequence name.
 */
package com.callebex.tfnserver.admin.operator;

import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.utils.MD5Helper;
import com.callebex.npserver.server.ServerTestSupport;
import com.callebex.tpexp.tpclient.actionsetup.ServerEvent;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class OperatorAdminTest extends ServerTestSupport {

    /**
     * Returns the first cell of the first row, so every SQL passed in must select a single value.
     * Several rows are folded into one comma-joined string with listagg.
     */
    static String value(String sql) throws Exception {
        return query(sql).getItemValue(0, 0);
    }

    @Test
    void passwordsAreClearedAndChangedOnlyWithTheOldOne() throws Exception {
        // Operator 3201 starts with password 'x' and 3202 with null. The change below for 3202
        // with an empty old password succeeds, so a null stored password is matched by "".
        sql("insert into t_sys_operator (operatorid, operatorcode, password) values (3201, 'op3201', 'x'), (3202, 'op3202', null)");
        String auth = session("1", "1", "3201");
        assertOk(send(auth, "SYS:清空密码", params("operatorid", "3201")));
        // After clearing, the stored password reads back as an empty string.
        assertEquals("", value("select password from t_sys_operator where operatorid = 3201"));
        assertOk(send(auth, "系统.用户密码设置", params("operatorid", "3202", "oripwd", "", "newpwd", "abc")));
        // A wrong old password is refused and leaves "abc" in place; the next change relies on
        // that by passing "abc".
        assertEquals("-Error:原密码输入错误！", status(send(auth, "系统.用户密码设置", params("operatorid", "3202", "oripwd", "x", "newpwd", "d"))));
        assertOk(send(auth, "系统.用户密码设置", params("operatorid", "3202", "oripwd", "abc", "newpwd", "d")));
        // The stored value is the MD5Helper hash of the new password, not the plain text.
        assertEquals(MD5Helper.MD5("d"), value("select password from t_sys_operator where operatorid = 3202"));
    }

    static ServerResponse saveToGrp(String auth, String... values) {
        // Values are flattened rows of (seqid, grpid, operatorid). Callers leave seqid empty; it
        // is marked as the key and tied to t_sys_operator_to_grp_seq.
        DBTableModel dm = model(new String[]{"seqid", "grpid", "operatorid"}, values);
        dm.getDBColumnDisplayInfo("seqid").setIspk(true);
        dm.getDBColumnDisplayInfo("seqid").setSeqname("t_sys_operator_to_grp_seq");
        ServerEvent event = new ServerEvent("保存");
        // The check action is attached to the save event, so the refusal below comes from it.
        event.addAction("系统.保存用户/用户组前检查");
        return send(auth, event, "tpexp:保存", params("tablename", "t_sys_operator_to_grp", "viewname", ""), data(dm));
    }

    @Test
    void saveToGroupSkipsExistingPairsAndRefusesDisabledOperators() throws Exception {
        // Operator 3203 is enabled (usestatus 1) and 3204 is disabled (0); 3203 already belongs to
        // group 3203.
        sql("insert into t_sys_operator (operatorid, usestatus) values (3203, 1), (3204, 0)",
                "insert into t_sys_operator_to_grp (seqid, grpid, operatorid) values (3203, 3203, 3203)");
        String auth = session("1", "1", "3203");
        // Two rows are sent: group 3203 with operator 3203, which already exists, and group 3204
        // with operator 3203. The result "3203,3204" rather than "3203,3203,3204" shows the
        // existing pair was not inserted again.
        assertOk(saveToGrp(auth, "", "3203", "3203", "", "3204", "3203"));
        assertEquals("3203,3204", value("select listagg(grpid, ',') within group (order by grpid) from t_sys_operator_to_grp where operatorid = 3203"));
        // Here the row is group 3203 with operator 3204, the disabled one. The whole save is
        // refused and nothing is written for 3204.
        assertEquals("-ERROR:用户已经禁用，不能设置用户组，请刷新界面！", status(saveToGrp(auth, "", "3203", "3204")));
        assertEquals("0", value("select count(*) from t_sys_operator_to_grp where operatorid = 3204"));
    }

    /** Enables or disables one operator or group by a save that carries the new status to the relations. */
    static void saveStatus(String auth, String tablename, String pkcol, String id, String tstatus) {
        // The new status goes both into the row's usestatus and into the event's "tstatus"
        // parameter.
        DBTableModel dm = model(new String[]{pkcol, "usestatus", "_resultid_"}, id, tstatus, "0");
        dm.getDBColumnDisplayInfo(pkcol).setIspk(true);
        dm.setdbStatus(0, 2);
        ServerEvent event = new ServerEvent("保存");
        event.setParam("tstatus", tstatus);
        event.addAction("设置用户组或用户状态后更新对应关系表的用户状态");
        assertOk(send(auth, event, "tpexp:保存", params("tablename", tablename, "viewname", ""), data(dm)));
    }

    @Test
    void statusOfTheRelationsFollowsTheOperatorAndTheOtherSide() throws Exception {
        // Operator 3205 and group 3205 are disabled and group 3206 is enabled; both memberships
        // start at 0.
        sql("insert into t_sys_operator (operatorid, usestatus, accountsetid) values (3205, 0, 3205)",
                "insert into t_sys_operator_grp (grpid, usestatus, accountsetid) values (3205, 0, 3205), (3206, 1, 3205)",
                "insert into t_sys_operator_to_grp (seqid, grpid, operatorid, usestatus) values (3205, 3205, 3205, 0), (3206, 3206, 3205, 0)");
        String auth = session("1", "1", "3205");
        saveStatus(auth, "T_SYS_OPERATOR", "operatorid", "3205", "1");
        String rel = "select listagg(usestatus, ',') within group (order by seqid) from t_sys_operator_to_grp where operatorid = 3205";
        // After operator 3205 is enabled, its membership in disabled group 3205 stays 0 while the
        // one in enabled group 3206 becomes 1. A membership reads 1 only when both sides are
        // enabled.
        assertEquals("0,1", value(rel));
        saveStatus(auth, "t_sys_operator_grp", "grpid", "3206", "0");
        // Disabling group 3206 turns its membership back to 0.
        assertEquals("0,0", value(rel));
    }

    @Test
    void deletingAGroupRemovesItsMembersAndAuthority() throws Exception {
        sql("insert into t_sys_operator_grp (grpid) values (3207)",
                "insert into t_sys_operator_to_grp (seqid, grpid, operatorid) values (3207, 3207, 1)",
                "insert into nfn_group_auth (seqid, groupid) values (3207, 3207)");
        assertOk(send(session("1", "1", "3207"), "SYS:删除用户组相关信息", params("grpid", "3207")));
        // Adds the three counts into one row from dual, so "0" means the group row, its membership
        // and its authority row are all gone.
        assertEquals("0", value("select (select count(*) from t_sys_operator_grp where grpid = 3207) + (select count(*) from t_sys_operator_to_grp"
                + " where grpid = 3207) + (select count(*) from nfn_group_auth where groupid = 3207) from dual"));
    }

    static ServerResponse saveAccsets(String auth, String... accountsetids) {
        // Three values per account set: an empty seqid, operator 3208, then the set id. For
        // example, ("3208", "3209") gives six values.
        String[] values = new String[accountsetids.length * 3];
        for (int i = 0; i < accountsetids.length; i++) {
            values[3 * i] = "";
            values[3 * i + 1] = "3208";
            values[3 * i + 2] = accountsetids[i];
        }
        DBTableModel dm = model(new String[]{"seqid", "operatorid", "accountsetid"}, values);
        dm.getDBColumnDisplayInfo("seqid").setIspk(true);
        dm.getDBColumnDisplayInfo("seqid").setSeqname("t_sys_operator_accountset_seq");
        // The operator id is also passed as a parameter after the model.
        return send(auth, "tfn:保存操作员的账套", data(dm), params("operatorid", "3208"));
    }

    @Test
    void operatorAccountSetsAreReplacedAndQueried() throws Exception {
        // Three sets share account group 3208; 3210 has usestatus 0.
        sql("insert into t_sys_operator (operatorid, operatorcode) values (3208, 'op3208')",
                "insert into t_sys_accountset (accountsetid, accountsetname, usestatus, accgrpid) values (3208, 'a', 1, 3208), (3209, 'b', 1, 3208), (3210, 'c', 0, 3208)");
        String auth = session("1", "3208", "3208");
        // Only two of the three seeded sets come back; the missing one is 3210, the set with
        // usestatus 0.
        assertEquals(2, dataAt(send(auth, "tfn:查询所有账套"), 1).getRowCount());
        assertOk(saveAccsets(auth, "3208", "3209"));
        assertEquals(2, dataAt(send(auth, "tfn:查询操作员的账套", params("operatorid", "3208", "source", "1")), 1).getRowCount());
        // Saving only 3209 replaces the earlier pair, so the lookup by operator code finds one
        // set, named "b".
        assertOk(saveAccsets(auth, "3209"));
        DBTableModel dm = dataAt(send(auth, "tfn:按编码查询操作员的账套", params("operatorcode", "op3208")), 1);
        assertEquals(1, dm.getRowCount());
        assertEquals("b", dm.getItemValue(0, "accountsetname"));
    }

    static ServerResponse colauth(String auth, String cmd, String authid, String isgrp, String... rows) {
        // The same id is passed as both authid and operatorid. Rows are (isdbdata, ishide, seqid,
        // colname).
        return send(auth, "SYS:产品显示列授权命令处理", params("cmd", cmd, "authid", authid, "operatorid", authid, "isgrp", isgrp,
                "pagename", "p", "compname", "c", "accountsetid", "3211"), data(model(new String[]{"isdbdata", "ishide", "seqid", "colname"}, rows)));
    }

    @Test
    void hiddenColumnsAreSavedPerOperatorOrGroupAndFallBackToTheGroup() throws Exception {
        sql("insert into t_sys_operator_to_grp (seqid, grpid, operatorid) values (3212, 3211, 3212)");
        String auth = session("1", "1", "3211");
        // Two new rows (isdbdata 0, empty seqid) hide price and cost for operator 3211.
        assertOk(colauth(auth, "保存", "3211", "0", "0", "1", "", "price", "0", "1", "", "cost"));
        DBTableModel own = dataAt(colauth(auth, "查询", "3211", "0"), 1);
        assertEquals(2, own.getRowCount());
        // This row has isdbdata 1, ishide 0 and the seqid of a saved column, so one of the two
        // hidden columns is taken back.
        assertOk(colauth(auth, "保存", "3211", "0", "1", "0", own.getItemValue(0, "seqid"), ""));
        // With isgrp 1 the same id 3211 names a group, and memo is hidden for that group.
        assertOk(colauth(auth, "保存", "3211", "1", "0", "1", "", "memo"));
        // Operator 3211 is not a member of group 3211, so its full list holds only its own
        // remaining column.
        assertEquals(1, dataAt(colauth(auth, "查询全部", "3211", ""), 1).getRowCount());
        // Operator 3212 has no columns of its own and belongs to group 3211, so it gets the
        // group's memo under "hidecol".
        DBTableModel grp = dataAt(colauth(auth, "查询全部", "3212", ""), 1);
        assertEquals("memo", grp.getItemValue(0, "hidecol"));
    }
}
