/*
 * Checks how account sets are created, filled with default data and deleted. The full save runs as
 * a background transaction: finish polls it until done and returns the query reply, with messages
 * in command 1 and the final status in command 2. A second path saves through the generic tpexp
 * save with two server actions that generate and delete the default parameters. Row counts per
 * table are checked for sets 4001, 4002, 4010, 4020 and 4021.
 */
package com.callebex.tfnserver.admin.accountset;

import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.utils.MD5Helper;
import com.callebex.npserver.server.CommandDispatcher;
import com.callebex.npserver.server.ServerTestSupport;
import com.callebex.tpexp.tpclient.actionsetup.ServerEvent;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AccountsetTest extends ServerTestSupport {
    /** 缺省数据的表与新账套应有的行数 */
    static Object[][] DEFAULTS = {{"t_sys_param", 11}, {"t_gl_cashflowitem", 16}, {"t_gl_accounttype", 20}, {"t_fa_class", 5},
            {"t_fa_changetype", 9}, {"t_sys_exttype", 5}, {"t_sys_ext", 14}, {"t_sys_ext_settle", 6}};
    /**
     * Further tables and counts that the full save adds; unlike DEFAULTS, they are not checked
     * after deletion or after the save hooks.
     */
    static Object[][] SAVEDEFAULTS = {{"t_gl_vouchertype", 1}, {"t_gl_aging_scheme", 6}, {"t_ss_aging_scheme", 6},
            {"t_busi_billno_rule", 17}, {"t_busi_voutemplate_doc", 3}, {"t_busi_voutemplate_dtl", 6}, {"t_busi_preaccount", 20}};

    /**
     * Builds a one-row set whose key is taken from t_sys_accountset_seq; the tests pass dbstatus 1
     * to save and 3 to delete.
     */
    static DBTableModel accountset(String id, String name, String usestatus, int dbstatus) {
        DBTableModel dm = model(new String[]{"accountsetid", "accountsetname", "companyname", "usestatus"}, id, name, "公司" + id, usestatus);
        dm.getDBColumnDisplayInfo("accountsetid").setIspk(true);
        dm.getDBColumnDisplayInfo("accountsetid").setSeqname("t_sys_accountset_seq");
        dm.setdbStatus(0, dbstatus);
        return dm;
    }

    static int count(String table, String accountsetid) throws Exception {
        // The table name and the id are pasted into the SQL, so callers pass fixed test strings.
        return query("select * from " + table + " where accountsetid = " + accountsetid).getRowCount();
    }

    static void assertCounts(Object[][] expected, String accountsetid, boolean empty) throws Exception {
        // With empty set, every table must have 0 rows; otherwise the boxed expected count is
        // compared with the boxed row count, and the table name serves as the failure message.
        for (Object[] e : expected) assertEquals(empty ? 0 : e[1], count((String) e[0], accountsetid), (String) e[0]);
    }

    /** 轮询后台事务直到结束，返回查询事务的应答 */
    static ServerResponse finish(String auth, ServerResponse started) throws Exception {
        assertOk(started);
        // The start reply's command 1 carries the id of the background transaction.
        String id = ((ParamCommand) started.commandAt(1)).getValue("transactionid");
        // Up to 400 polls 50 ms apart, so a transaction gets about 20 seconds before the assertion
        // error.
        for (int i = 0; i < 400; i++) {
            ServerResponse r = send(auth, "npserver:查询事务", params("transactionid", id));
            if (((ParamCommand) r.commandAt(1)).getValue("finished").equals("1")) return r;
            Thread.sleep(50);
        }
        throw new AssertionError("后台事务没有结束");
    }

    @Test
    void saveCreatesTheSetWithDefaultsRefusesDuplicateNamesAndDeletes() throws Exception {
        // Operator -1 with an empty account set, so the session is bound to no set.
        String auth = session("-1", "1", "");
        // The spaces around the name are trimmed before storing.
        ServerResponse r = finish(auth, send(auth, "SYS:账套保存", data(accountset("4001", " 账套4001 ", "0", 1)), new StringCommand("保存记录")));
        assertEquals("+OK", ((StringCommand) r.commandAt(2)).getString());
        assertTrue(((ParamCommand) r.commandAt(1)).getValue("messages").contains("生成业务凭证模板\n账套保存完毕"));
        DBTableModel set = query("select * from t_sys_accountset where accountsetid = 4001");
        assertEquals("账套4001", set.getItemValue(0, "accountsetname"));
        // The company name is also stored as its MD5 digest.
        assertEquals(MD5Helper.MD5("公司4001"), set.getItemValue(0, "cipcompanyname"));
        assertCounts(DEFAULTS, "4001", false);
        assertCounts(SAVEDEFAULTS, "4001", false);
        assertEquals("", query("select * from t_sys_ext_settle where accountsetid = 4001").getItemValue(0, "typeid"));
        // Every voucher template detail must link to a template header whose voucher type exists.
        assertEquals(0, query("select * from t_busi_voutemplate_dtl d where accountsetid = 4001 and not exists"
                + " (select 1 from t_busi_voutemplate_doc m, t_gl_vouchertype t where m.seqid = d.seqid and t.vouchertypeid = m.vouchertypeid)").getRowCount());

        // Set 4002 reuses the trimmed name of 4001, so the save is refused and no row is written.
        r = finish(auth, send(auth, "SYS:账套保存", data(accountset("4002", "账套4001", "0", 1)), new StringCommand("保存记录")));
        assertEquals("-Error:账套名称（账套4001）重复，保存失败", ((StringCommand) r.commandAt(2)).getString());
        assertEquals(0, count("t_sys_accountset", "4002"));

        // dbstatus 3 with 删除记录 removes the set and all its DEFAULTS rows.
        r = finish(auth, send(auth, "SYS:账套保存", data(accountset("4001", "账套4001", "0", 3)), new StringCommand("删除记录")));
        assertEquals("+OK", ((StringCommand) r.commandAt(2)).getString());
        assertEquals(0, count("t_sys_accountset", "4001"));
        assertCounts(DEFAULTS, "4001", true);
    }

    @Test
    void importAddsTheDefaultsToAnExistingSetOnce() throws Exception {
        // The set exists with no default data.
        sql("insert into t_sys_accountset (accountsetid, accountsetname, usestatus) values (4010, '账套4010', 1)");
        String auth = session("-1", "1", "");
        // Importing twice must leave the same counts, so a repeat adds no duplicates.
        for (int i = 0; i < 2; i++) {
            ServerResponse r = finish(auth, send(auth, "SYS:引入缺省数据", params("accountsetid", "4010")));
            assertEquals("+OK", ((StringCommand) r.commandAt(2)).getString());
        }
        assertCounts(DEFAULTS, "4010", false);
        assertCounts(new Object[][]{{"t_gl_aging_case", 1}, {"t_ss_aging_scheme", 6}, {"t_busi_voutemplate_doc", 3}}, "4010", false);
    }

    static ServerResponse save(String auth, DBTableModel dm) {
        // Builds the request by hand so the server event can carry both actions; the auth string
        // travels as a context value, and the request is dispatched directly.
        ClientRequest req = new ClientRequest("tpexp:保存");
        req.addCommand(params("tablename", "t_sys_accountset", "viewname", "t_sys_accountset"));
        req.addCommand(data(dm));
        ServerEvent event = new ServerEvent("tpexp:保存");
        event.addAction("删除账套系统参数");
        event.addAction("生成账套系统参数");
        req.setServerEvent(event);
        req.setContextvalue("authstring", auth);
        return CommandDispatcher.dispatch(req);
    }

    @Test
    void saveHooksGenerateAndDeleteTheDefaultsButKeepASetInUse() throws Exception {
        String auth = session("-1", "1", "");
        // The insert runs the generate hook, so the DEFAULTS rows appear.
        assertOk(save(auth, accountset("4020", "账套4020", "0", 1)));
        assertCounts(DEFAULTS, "4020", false);
        // The delete removes the set and every DEFAULTS row.
        assertOk(save(auth, accountset("4020", "账套4020", "0", 3)));
        assertEquals(0, count("t_sys_accountset", "4020"));
        assertCounts(DEFAULTS, "4020", true);

        // usestatus 1 marks the set as in use.
        assertOk(save(auth, accountset("4021", "账套4021", "1", 1)));
        // Deleting a set in use is refused, and its row and 11 parameters stay.
        assertEquals("-ERROR:账套已经启用，不能删除！", status(save(auth, accountset("4021", "账套4021", "1", 3))));
        assertEquals(1, count("t_sys_accountset", "4021"));
        assertEquals(11, count("t_sys_param", "4021"));
    }
}
