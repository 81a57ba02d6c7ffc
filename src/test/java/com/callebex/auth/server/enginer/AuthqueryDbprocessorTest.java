/*
 * Tests the authorisation query commands end to end through ServerTestSupport's send and session
 * helpers against a seeded database. It covers operate rights resolved from groups, data rights
 * with own rows and group rows, queries narrowed by data rights, the client jar list with MD5
 * sums, and licence commands that refuse. The rows seeded in rights are shared by every test;
 * tests that need more add their own rows with separate ids.
 */
package com.callebex.auth.server.enginer;

import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.utils.MD5Helper;
import com.callebex.npserver.server.ServerTestSupport;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AuthqueryDbprocessorTest extends ServerTestSupport {

    /**
     * The AG.04 parameter row for account set 5001 is the switch that the data-rights test relies
     * on for group rights.
     */
    @BeforeAll
    static void rights() throws Exception {
        // 5001 has own rights, 5002 only those of its groups 5001 and 5002, 5003 is a system operator, 5004 has none
        sql("insert into t_sys_operator_accountset (seqid, operatorid, accountsetid) values (5001, 5001, 5001), (5002, 5002, 5001), (5003, 5004, 5001)",
            "insert into t_sys_operator_to_grp (seqid, grpid, operatorid) values (5001, 5001, 5001), (5002, 5001, 5002), (5003, 5002, 5002), (5004, 0, 5003)",
            "insert into t_sys_param (paramid, accountsetid, paramcode, paramvalue) values (5001, 5001, 'AG.04', '1')",
            "insert into t_operator_auth (seqid, accountsetid, operatorid, authitemname, authitemvalue) values (5001, 5001, 5001, '按单位编码授权', '01')",
            "insert into nfn_group_auth (seqid, accountsetid, groupid, authitemname, authitemvalue) values"
                + " (5001, 5001, 5001, '按单位编码授权', '02'), (5002, 5001, 5001, '凭证.能否删除', '0'), (5003, 5001, 5002, '凭证.能否删除', '1')",
            "insert into pub_company (companyid, companycode, accountsetid) values (5001, '01', 5001), (5002, '0101', 5001), (5003, '02', 5001)");
    }

    /**
     * Sends the command with an authname parameter, asserts success, and returns authitemvalue
     * from the ParamCommand at index 1 of the reply.
     */
    static String value(String auth, String command, String authname) {
        ServerResponse resp = send(auth, command, params("authname", authname));
        assertOk(resp);
        return ((ParamCommand) resp.commandAt(1)).getValue("authitemvalue");
    }

    @Test
    void operateRightsComeFromTheGroupsAnyOneAllowing() {
        // Operator 5001 is only in group 5001, whose 凭证.能否删除 is '0'; 5002 is also in group 5002
        // with '1', and one allowing group is enough.
        assertEquals("0", value(session("5001", "5001", "5001"), "平台:查询操作授权", "凭证.能否删除"));
        assertEquals("1", value(session("5002", "5001", "5001"), "平台:查询操作授权", "凭证.能否删除"));
        // A right that no group mentions comes back as '1'.
        assertEquals("1", value(session("5001", "5001", "5001"), "平台:查询操作授权", "凭证.能否查询"));
    }

    @Test
    void operateRightRefusedWhenTheLookupFails() throws Exception {
        // Dropping the nfn_operator_group view makes the group lookup fail, and the right must
        // then read '0'; the finally block recreates the view so later tests can use it.
        sql("drop view nfn_operator_group");
        try {
            assertEquals("0", value(session("24001", "24001", "24001"), "平台:查询操作授权", "凭证.能否删除"));
        } finally {
            sql("create view nfn_operator_group as select grpid groupid, operatorid from t_sys_operator_to_grp");
        }
    }

    @Test
    void dataRightsOwnFirstThenGroupsOnlyWhenSwitchedOn() {
        // Own rows win: 5001 gets its own '01' although its group 5001 holds '02'; 5002 has no own
        // row and gets the group's '02'.
        assertEquals("01", value(session("5001", "5001", "5001"), "平台:查询数据授权", "按单位编码授权"));
        assertEquals("02", value(session("5002", "5001", "5001"), "平台:查询数据授权", "按单位编码授权"));
        // 5004 has no rights and gets NOAUTH, while system operator 5003 (group 0) and 5001 in a
        // session whose last argument is 5002 both get the literal "null".
        assertEquals("NOAUTH", value(session("5004", "5001", "5001"), "平台:查询数据授权", "按单位编码授权"));
        assertEquals("null", value(session("5003", "5001", "5001"), "平台:查询数据授权", "按单位编码授权"));
        assertEquals("null", value(session("5001", "5001", "5002"), "平台:查询数据授权", "按单位编码授权"));
    }

    @Test
    void allOperateRightsOfAUser() {
        // The data model at index 1 lists the user's rights: 5001's first row holds '01', and 5002
        // has three rows; the reply for 5004 holds a single command and no data model.
        assertEquals("01", dataAt(send(session("5001", "5001", "5001"), "平台:查询一个用户所有操作授权"), 1).getItemValue(0, "authitemvalue"));
        assertEquals(3, dataAt(send(session("5002", "5001", "5001"), "平台:查询一个用户所有操作授权"), 1).getRowCount());
        assertEquals(1, send(session("5004", "5001", "5001"), "平台:查询一个用户所有操作授权").getCommandCount());
    }

    /**
     * Queries pub_company rows of account set 5001 through 通用查询授权数据, ordered by companycode,
     * returning up to 10 rows from row 0, narrowed by the named data right.
     */
    static ServerResponse companies(String operatorid, String authname) {
        return send(session(operatorid, "5001", "5001"), "通用查询授权数据", params("tablename", "pub_company", "maxrowcount", "10",
                "startrow", "0", "orderasc", "companycode", "orderdesc", "", "authname", authname),
                data(model(new String[]{"colname", "op", "value", "datatype"}, "accountsetid", "=", "5001", "0")));
    }

    @Test
    void selectNarrowedByTheDataRights() {
        // 5001's right '01' keeps codes 01 and 0101 but not 02, so the right matches by code
        // prefix; 0101 is second in code order.
        DBTableModel dm = dataAt(companies("5001", "按单位编码授权"), 1);
        assertEquals(2, dm.getRowCount());
        assertEquals("0101", dm.getItemValue(1, "companycode"));
        // System operator 5003 sees all three companies, 5004 with NOAUTH sees none, and a right
        // name the query does not handle is answered with -ERROR: not support.
        assertEquals(3, dataAt(companies("5003", "按单位编码授权"), 1).getRowCount());
        assertEquals(0, dataAt(companies("5004", "按单位编码授权"), 1).getRowCount());
        assertEquals("-ERROR: not support", status(companies("5001", "按仓库授权")));
    }

    @Test
    void clientJarListWithMd5() throws Exception {
        String auth = session("5001", "5001", "5001");
        File lib = new File(appdir, "WEB-INF/lib");
        // Before WEB-INF/lib exists, the command fails and names the path of npclient.jar.
        assertEquals("-ERROR:找不到文件" + new File(lib, "npclient.jar").getPath(), status(send(auth, "平台:下载模块插件jar文件清单")));
        String[] files = {"npclient.jar", "tfnclient.jar", "tfngl-3.0.00.jar", "tfnfa-3.0.00.jar", "tfncm-3.0.00.jar",
                "tfnbusi-3.0.00.jar", "tfnstore-3.0.00.jar"};
        lib.mkdirs();
        // Each jar's content is just its own file name; the listed md5 is compared with MD5Helper
        // run on the same file.
        for (String f : files) Files.write(new File(lib, f).toPath(), f.getBytes("UTF-8"));
        DBTableModel dm = dataAt(send(auth, "平台:下载模块插件jar文件清单"), 1);
        assertEquals(files.length, dm.getRowCount());
        // Row 0 must be module tfn, and tfnstore-3.0.00.jar must map to 进销存; the order of the
        // other rows is not checked.
        assertEquals("tfn", dm.getItemValue(0, "modulename"));
        int r = dm.searchColumnvalue("filename", "tfnstore-3.0.00.jar");
        assertEquals("进销存", dm.getItemValue(r, "modulename"));
        assertEquals(MD5Helper.MD5(new File(lib, "tfnstore-3.0.00.jar")), dm.getItemValue(r, "md5"));
    }

    @Test
    void licencePathsEndInTheRefusal() throws Exception {
        // Operator 5005 gets a stored licence row for product 1, so the test can show that this
        // row survives the refused save.
        sql("insert into t_sys_operator (operatorid, operatorcode, usestatus, accgrpid) values (5005, 'op5005', 1, 5001)",
            "insert into t_sys_operator_prod (operatorid, productid) values (5005, 1)");
        String auth = session("5005", "5001", "5001");
        for (String cmd : new String[]{"SYS:查询产品授权", "SYS:系统管理查询产品授权", "SYS:查询产品授权客户名称", "tfn:查询授权站点数"}) {
            ServerResponse resp = send(auth, cmd);
            // Each licence query must fail with -ERROR, and the reply must hold nothing beyond
            // that one status command.
            assertTrue(status(resp).startsWith("-ERROR:"), cmd);
            assertEquals(1, resp.getCommandCount(), cmd);
        }
        // no product is licensed: the stored one is not granted, and granting one is refused
        assertEquals(0, dataAt(send(auth, "查询操作员可使用的产品", params("operatorid", "5005")), 1).getRowCount());
        ServerResponse resp = send(auth, "保存操作员可使用的产品", data(model(new String[]{"operatorid", "productid"}, "5005", "2")),
                params("operatorid", "5005"));
        assertTrue(status(resp).startsWith("-ERROR:"));
        // The refused save must leave the product 1 row in place.
        assertEquals("1", query("select productid from t_sys_operator_prod where operatorid = 5005").getItemValue(0, "productid"));
    }
}
