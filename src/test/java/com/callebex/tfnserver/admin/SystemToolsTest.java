/*
 * Exercises the system administration actions. The remote SQL tool runs statement batches and
 * database procedures, with insertRow registered as the procedure it calls. Other tests read the
 * server fingerprint, hand a group's administrator flag to another operator, replace a print
 * plan's pages and write system logs for three flag values. Each test seeds or reads rows keyed by
 * its own ids in the 3401 to 3406 range.
 */
package com.callebex.tfnserver.admin;

import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.npserver.server.ServerTestSupport;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class SystemToolsTest extends ServerTestSupport {

    /** The database procedure the SQL tool calls, an alias of this method. */
    public static void insertRow(Connection con, double id, String name, Date day) throws Exception {
        PreparedStatement ps = con.prepareStatement("insert into t3401 values (?, ?)");
        ps.setDouble(1, id);
        // Joins the name and the date into one column, so the test can read back both converted
        // parameter values, for example d2024-05-06.
        ps.setString(2, name + day);
        ps.executeUpdate();
        ps.close();
    }

    static ServerResponse exec(String auth, String text) {
        // The first command picks the tool's exec mode, and the second holds the statement text.
        return send(auth, "远程执行SQL", new StringCommand("exec"), new StringCommand(text));
    }

    static ServerResponse proc(String auth, String types, String values) {
        // Describes one procedure call as a single row: the procedure name, comma-separated
        // parameter types and comma-separated values, which must have the same count.
        return send(auth, "远程执行SQL", new StringCommand("proc"), data(model(new String[]{"procname", "paramtype", "paramvalue"}, "t3401_insert", types, values)));
    }

    static String string(ServerResponse resp, int i) {
        // Reads the text of reply command i; the tests read the command at index 1, after the
        // status.
        return ((StringCommand) resp.commandAt(i)).getString();
    }

    @Test
    void sqlToolRunsStatementsAndProcedures() throws Exception {
        String auth = session("1", "1", "3401");
        // A DDL statement is answered with 创建成功 rather than a row count.
        assertEquals("创建成功", string(exec(auth, "CREATE TABLE T3401 (ID NUMERIC(9), NAME VARCHAR(40))"), 1));
        // Five statements split on semicolons, some crossing line breaks; the update renames row 2
        // to c, and the rows of the select come back as a table at reply index 2.
        ServerResponse resp = exec(auth, "insert into t3401 values (1, 'A');\ninsert into t3401 values (2, 'b'); update t3401\nset name = 'c' where id = 2;"
                + "select * from t3401 order by id;select count(*) from t3401");
        assertOk(resp);
        assertEquals("查询记录1行", string(resp, 1));
        DBTableModel dm = dataAt(resp, 2);
        assertEquals("A,c", dm.getItemValue(0, "name") + "," + dm.getItemValue(1, "name"));
        // A failing statement's error carries the database's upper-cased table name NOSUCH.
        assertTrue(status(exec(auth, "delete from t3401;update nosuch set x = 1")).contains("NOSUCH"));
        // For a failing insert, the status quotes the statement that failed.
        assertEquals("执行失败：insert into nosuch values (1)", status(exec(auth, "delete from t3401;insert into nosuch values (1)")));
        // Both failed batches left their leading delete undone, so rows 1 and 2 remain.
        assertEquals(2, query("select * from t3401").getRowCount());

        // Registers insertRow as the database procedure t3401_insert.
        sql("create alias t3401_insert for \"" + SystemToolsTest.class.getName() + ".insertRow\"");
        // The values are converted by type: 3 as a number, d as text and 2024-05-06 as a date.
        resp = proc(auth, "number,varchar,date", "3,d,2024-05-06");
        assertEquals("执行成功", string(resp, 1));
        assertEquals("d2024-05-06", query("select name from t3401 where id = 3").getItemValue(0, 0));
        // Two types against one value are refused before any call.
        assertEquals("参数类型和参数值，个数不匹配！", status(proc(auth, "number,varchar", "3")));
    }

    @Test
    void serverCodeIsAStableFingerprint() {
        String auth = session("1", "1", "3402");
        String code = ((ParamCommand) send(auth, "SYS:获取服务器特征码").commandAt(1)).getValue("diskcode");
        // The fingerprint is 32 upper-case hex digits.
        assertTrue(code.matches("[0-9A-F]{32}"), code);
        // A second request returns the same code.
        assertEquals(code, ((ParamCommand) send(auth, "SYS:获取服务器特征码").commandAt(1)).getValue("diskcode"));
    }

    @Test
    void accountSetGroupHasOneAdministrator() throws Exception {
        // Operator 3403 administers group 3403; operator 3404 is in group 3404 and is not an
        // administrator.
        sql("insert into t_sys_operator (operatorid, accgrpid, isaccgrpadmin) values (3403, 3403, 1), (3404, 3404, 0)");
        // Ordered by operatorid, the result 3403:0,3403:1 shows that 3404 joins group 3403 as
        // administrator and 3403 loses the flag.
        assertOk(send(session("1", "1", "3403"), "SYS:帐套组命令处理", params("accgrpid", "3403", "operatorid", "3404")));
        assertEquals("3403:0,3403:1", query("select listagg(accgrpid || ':' || isaccgrpadmin, ',') within group (order by operatorid)"
                + " from t_sys_operator where operatorid in (3403, 3404)").getItemValue(0, 0));
    }

    @Test
    void printPlanPagesAreReplaced() throws Exception {
        // Plan p3405 starts with pages a and b; the save leaves only c.
        sql("insert into t_sys_printtopage (planname, pagename) values ('p3405', 'a'), ('p3405', 'b')");
        assertOk(send(session("1", "1", "3405"), "SYS:保存打印方案所属功能", data(model(new String[]{"planname", "pagename"}, "p3405", "c")),
                params("planname", "p3405")));
        DBTableModel dm = query("select pagename from t_sys_printtopage where planname = 'p3405'");
        assertEquals(1, dm.getRowCount());
        assertEquals("c", dm.getItemValue(0, 0));
    }

    @Test
    void systemLogsAreWrittenForEachFlag() throws Exception {
        String auth = session("3406", "1", "3406");
        // Flag 1 writes a log with the given type and memo, sourceid 0, and the session's operator
        // 3406.
        assertOk(send(auth, "SYS:生成系统日志", params("flag", "1", "logstype", "2", "memo", "登录")));
        assertOk(send(auth, "SYS:生成系统日志", params("flag", "2", "seqid", "7", "tablename", "pub_goods")));
        // Row 1 gets dbstatus 2 and row 2 gets 0, while row 0 keeps the model's default.
        DBTableModel rows = model(new String[]{"goodsid"}, "8", "9", "10");
        rows.setdbStatus(1, 2);
        rows.setdbStatus(2, 0);
        assertOk(send(auth, "SYS:生成系统日志", params("flag", "3", "tablename", "pub_goods", "pkcolname", "goodsid"), data(rows)));
        DBTableModel logs = query("select logstype, sourceid, memo, operatorid, logsdate from pub_logs where accountsetid = 3406 order by logsid");
        assertEquals(4, logs.getRowCount());
        assertEquals("2|0|登录|3406", logs.getItemValue(0, 0) + "|" + logs.getItemValue(0, 1) + "|" + logs.getItemValue(0, 2) + "|" + logs.getItemValue(0, 3));
        // The last of the four expected logs is a logstype 5 modification log for goodsid 9, the
        // row given status 2.
        assertEquals("5|9|修改数据，表名：pub_goods", logs.getItemValue(3, 0) + "|" + logs.getItemValue(3, 1) + "|" + logs.getItemValue(3, 2));
        // The log date is filled by the server, not by the request.
        assertTrue(logs.getItemValue(0, "logsdate").length() > 0);
    }
}
