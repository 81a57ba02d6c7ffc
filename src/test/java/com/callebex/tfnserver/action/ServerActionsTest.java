/*
 * Runs several server actions end to end against the test database through the ServerTestSupport
 * helpers. Each test seeds rows with sql, opens a session for an operator and account set, and
 * sends a named action with parameter commands. It then checks the reply's status line and the
 * rows the action left behind. The actions covered void a row unless an expression forbids it,
 * find the earliest open period, narrow accounts by operator authority, answer an action that
 * replies nothing, and set a status column by key. Each test keys its rows by its own ids in the
 * 3101 to 3110 range.
 */
package com.callebex.tfnserver.action;

import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.npserver.server.ServerTestSupport;
import com.callebex.tpexp.tpclient.actionsetup.ServerEvent;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ServerActionsTest extends ServerTestSupport {

    /**
     * Builds the void request for one t_gl_account row: the server marks the deficit column, and
     * the row is refused when expr holds for it.
     */
    static ParamCommand invalid(String seqid) {
        return params("tablename", "t_gl_account", "seqid", seqid, "pkcolname", "accountid", "invalidname", "deficit",
                "expr", "cashflag == 1 && accountcode == '1001'");
    }

    @Test
    void invalidVoidsTheRowUnlessTheExpressionForbidsIt() throws Exception {
        sql("insert into t_gl_account (accountid, accountsetid, accountcode, cashflag) values (3101, 3101, '1001', 1), (3102, 3101, '1002', 1)");
        String auth = session("1", "1", "3101");
        // Row 3101 has cashflag 1 and accountcode 1001, so the expression is true and the void is
        // refused.
        assertEquals("-Error:禁止作废！", status(send(auth, "产品.作废数据记录", invalid("3101"))));
        // Row 3102 has accountcode 1002, so the expression is false and the row is voided, which
        // sets its deficit to 1.
        assertOk(send(auth, "产品.作废数据记录", invalid("3102")));
        // No row has seqid 3199, so the server reports that nothing was found to void.
        assertEquals("-Error:服务器没有找到要作废的数据！", status(send(auth, "产品.作废数据记录", invalid("3199"))));
        ParamCommand unchecked = invalid("3101");
        // The later expr value is the one the server evaluates; it fails to parse, and the reply
        // quotes its text.
        unchecked.addParam("expr", "checkflag == 1");
        assertEquals("-Error:解析公式出错：checkflag == 1", status(send(auth, "产品.作废数据记录", unchecked)));
        // The refused, missing and unparsable requests all leave row 3101 with an empty deficit.
        assertEquals("", query("select deficit from t_gl_account where accountid = 3101").getItemValue(0, 0));
        assertEquals("1", query("select deficit from t_gl_account where accountid = 3102").getItemValue(0, 0));
    }

    @Test
    void miniPeriodIsTheEarliestOpenPeriodOrTheStartPeriod() throws Exception {
        // Account set 3103 starts in 2024/3 and has no checkout rows yet, so the answer falls back
        // to the start period.
        sql("insert into t_sys_accountset (accountsetid, startyear, startmonth) values (3103, 2024, 3)");
        String auth = session("1", "1", "3103");
        ParamCommand p = (ParamCommand) send(auth, "系统.查询最小未结账期间").commandAt(1);
        assertEquals("2024/3", p.getValue("accyear") + "/" + p.getValue("accmonth"));
        // Period 3 is closed (checkout 1) while 4 and 11 are open; the answer is 4 although 11 was
        // inserted first, so the choice follows period order, not insertion order.
        sql("insert into t_sys_period_checkout (accountsetid, accyear, accmonth, logicmm, checkout) values"
                + " (3103, 2024, 3, 202403, 1), (3103, 2024, 11, 202411, 0), (3103, 2024, 4, 202404, 0)");
        p = (ParamCommand) send(auth, "系统.查询最小未结账期间").commandAt(1);
        assertEquals("2024/4", p.getValue("accyear") + "/" + p.getValue("accmonth"));
    }

    /**
     * Sends the account-manager action with its sub-command carried in the event's 处理命令 parameter,
     * always for account set 3104.
     */
    static ServerResponse accounts(String auth, String cmd) {
        ServerEvent event = new ServerEvent("产品.科目管理器处理");
        event.setParam("处理命令", cmd);
        return send(auth, event, "产品.科目管理器处理", params("accountsetid", "3104"));
    }

    @Test
    void accountsAreNarrowedByTheAccountAuthorityOnlyWhenItIsSwitchedOn() throws Exception {
        // Four accounts with cashflag 1, 2, 0 and null, and an authority row that lets operator
        // 3104 see codes starting with 11.
        sql("insert into t_gl_account (accountid, accountsetid, accountcode, cashflag) values (3104, 3104, '1001', 1),"
                + " (3105, 3104, '1002', 2), (3106, 3104, '1122', 0), (3107, 3104, '2202', null)",
                "insert into t_operator_auth (seqid, operatorid, accountsetid, authitemname, authitemvalue) values (3104, 3104, 3104, '按科目编码授权', '11')");
        String auth = session("3104", "1", "3104");
        // With AG.03 unset the authority is ignored: all 4 accounts download, and the bank/cash
        // download keeps the 2 with cashflag 1 or 2.
        assertEquals(4, dataAt(accounts(auth, "TP.下载科目"), 1).getRowCount());
        assertEquals(2, dataAt(accounts(auth, "TP.下载银行现金类科目"), 1).getRowCount());
        // AG.03 = 1 switches the authority on, so only 1122 matches prefix 11 and neither cash
        // account (1001, 1002) does.
        sql("insert into t_sys_param (paramid, accountsetid, paramcode, paramvalue) values (3104, 3104, 'AG.03', '1')");
        ServerResponse resp = accounts(auth, "TP.下载科目");
        assertOk(resp);
        assertEquals(1, dataAt(resp, 1).getRowCount());
        assertEquals("1122", dataAt(resp, 1).getItemValue(0, "accountcode"));
        resp = accounts(auth, "TP.下载银行现金类科目");
        assertOk(resp);
        assertEquals(0, dataAt(resp, 1).getRowCount());
    }

    @Test
    void anActionThatRepliesNothingIsAnsweredOk() throws Exception {
        // Operator 3110's group link starts active with usestatus 1.
        sql("insert into t_sys_operator_to_grp (seqid, grpid, operatorid, usestatus) values (3110, 3110, 3110, 1)");
        ServerEvent event = new ServerEvent("设置用户组或用户状态后更新对应关系表的用户状态");
        event.setTablename("t_sys_operator");
        // The dbmodel row names the operator, and tstatus 0 is the status copied onto the link.
        event.setParam("dbmodel", model(new String[]{"operatorid", "_resultid_"}, "3110", "0"));
        event.setParam("tstatus", "0");
        // The action adds no reply commands of its own, yet the reply is +OK and the link's
        // usestatus becomes 0.
        assertEquals("+OK", status(send(session("1", "1", "3110"), event, "设置用户组或用户状态后更新对应关系表的用户状态")));
        assertEquals("0", query("select usestatus from t_sys_operator_to_grp where seqid = 3110").getItemValue(0, 0));
    }

    @Test
    void usestatusSetsTheColumnByKey() throws Exception {
        sql("insert into t_gl_account (accountid, accountsetid, usestatus) values (3108, 3108, 1), (3109, 3108, 1)");
        String auth = session("1", "1", "3108");
        // Only the row whose accountid is 3108 changes, so ordered by accountid the statuses read
        // 0 then 1.
        assertOk(send(auth, "产品:设置启用停用状态", params("tablename", "t_gl_account", "colname", "usestatus", "status", "0",
                "pkcol", "accountid", "pkvalue", "3108", "cachename", "")));
        assertEquals("0,1", query("select listagg(usestatus, ',') within group (order by accountid) from t_gl_account where accountsetid = 3108").getItemValue(0, 0));
        // An unknown column fails with an upper-case -ERROR: prefix, unlike the -Error: of the
        // void action.
        assertTrue(status(send(auth, "产品:设置启用停用状态", params("tablename", "t_gl_account", "colname", "nosuch", "status", "0",
                "pkcol", "accountid", "pkvalue", "3108"))).startsWith("-ERROR:"));
    }
}
