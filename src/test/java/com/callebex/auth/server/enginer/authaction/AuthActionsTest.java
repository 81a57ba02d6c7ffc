/*
 * Tests the rights-management commands through ServerTestSupport. It covers copying operator and
 * group rights within and across account sets, the ask reply that needcheck produces, saving
 * rights, and listing companies, groups, operators and product menus. Each test seeds its own rows
 * in its own id range and reads the results back with direct SQL queries.
 */
package com.callebex.auth.server.enginer.authaction;

import com.callebex.auth.client.authmanage.authdialog.authdbmodel.OperateauthDbmodel;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.npserver.server.ServerTestSupport;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AuthActionsTest extends ServerTestSupport {

    /**
     * Asserts success and returns the ask parameter; the tests expect '1' when the command stopped
     * to ask with the targets unchanged, and "" when the command went ahead.
     */
    static String ask(ServerResponse resp) {
        assertOk(resp);
        return ((ParamCommand) resp.commandAt(1)).getValue("ask");
    }

    static DBTableModel rows(String sql) throws Exception {
        // Ordering by authitemname keeps row positions stable for the assertions.
        return query(sql + " order by authitemname");
    }

    @Test
    void rightsCopiedToOtherAccountSetsAsNewRows() throws Exception {
        // Operator 5101 has two rights in account set 5101; target 5102 already holds a different
        // right for the same operator, and target 5103 holds none.
        sql("insert into t_operator_auth (seqid, accountsetid, operatorid, authitemname, authitemvalue) values"
                + " (5101, 5101, 5101, '凭证.能否新增', '1'), (5102, 5101, 5101, '按单位编码授权', '01'), (5103, 5102, 5101, '凭证.能否删除', '0')");
        String auth = session("1", "1", "5101");
        ParamCommand p = params("accountsetid", "5101", "destaccountsetid", "5102,5103", "sourceid", "5101", "source", "1",
                "dadatype", "操作授权", "needcheck", "1");
        // With needcheck 1 and a target already holding rights, the command answers ask '1' and
        // leaves 5102's old row in place.
        assertEquals("1", ask(send(auth, "SYS:复制授权", p)));
        assertEquals("凭证.能否删除", rows("select * from t_operator_auth where accountsetid = 5102").getItemValue(0, "authitemname"));
        p.addParam("needcheck", "0");
        // Resent with needcheck 0, the copy goes ahead without asking.
        assertEquals("", ask(send(auth, "SYS:复制授权", p)));
        for (String as : new String[]{"5102", "5103"}) {
            DBTableModel dm = rows("select * from t_operator_auth where accountsetid = " + as);
            // Each target ends with only 凭证.能否新增: 5102's old row is replaced, the 按单位编码授权 data
            // right is not copied under dadatype 操作授权, and the new seqid comes from the sequence,
            // below the seeded ids.
            assertEquals(1, dm.getRowCount());
            assertEquals("凭证.能否新增", dm.getItemValue(0, "authitemname"));
            assertTrue(Integer.parseInt(dm.getItemValue(0, "seqid")) < 5000);
        }
    }

    @Test
    void rightsCopyKeepsTheSourceAccountSetWhenItIsAmongTheTargets() throws Exception {
        // Source 24001 is also listed as a target; its own row must survive with seqid 24001, and
        // a copy must appear in 24002.
        sql("insert into t_operator_auth (seqid, accountsetid, operatorid, authitemname, authitemvalue) values (24001, 24001, 24001, '凭证.能否新增', '1')");
        assertEquals("", ask(send(session("1", "1", "24001"), "SYS:复制授权", params("accountsetid", "24001", "destaccountsetid", "24001,24002",
                "sourceid", "24001", "source", "1", "dadatype", "操作授权", "needcheck", "0"))));
        DBTableModel dm = query("select seqid, accountsetid from t_operator_auth where operatorid = 24001 order by accountsetid");
        assertEquals(2, dm.getRowCount());
        assertEquals("24001", dm.getItemValue(0, "seqid"));
        assertEquals("24002", dm.getItemValue(1, "accountsetid"));
    }

    @Test
    void operatorAndGroupCopiesWithinAnAccountSet() throws Exception {
        // Group 5111 has the goods-code right '01:02', group 5112 has '09', and operator 5111
        // holds one operate right.
        sql("insert into nfn_group_auth (seqid, accountsetid, groupid, authitemname, authitemvalue) values"
                + " (5111, 5111, 5111, '按货品编码授权', '01:02'), (5112, 5111, 5112, '按货品编码授权', '09')",
            "insert into t_operator_auth (seqid, accountsetid, operatorid, authitemname, authitemvalue) values (5111, 5111, 5111, '凭证.能否新增', '1')");
        String auth = session("1", "1", "5111");
        // With source 2, group rights are copied: targets 5112 and 5113 both end with '01:02', so
        // 5112's '09' is replaced and 5113 gets a new row, three rows in all.
        assertEquals("", ask(send(auth, "系统.用户组授权复制", params("accountsetid", "5111", "destgrpid", "5112,5113", "grpid", "5111",
                "source", "2", "dadatype", "按货品编码授权", "needcheck", "0"))));
        DBTableModel dm = query("select groupid, authitemvalue from nfn_group_auth where accountsetid = 5111 order by groupid");
        assertEquals(3, dm.getRowCount());
        assertEquals("01:02", dm.getItemValue(1, "authitemvalue"));
        assertEquals("5113", dm.getItemValue(2, "groupid"));
        // This operator copy with needcheck 1 does not ask, because operator 5112 holds no rights
        // yet; it gives 5112 one row.
        assertEquals("", ask(send(auth, "系统.用户/用户组权限复制", params("accountsetid", "5111", "destsourceid", "5112", "sourceid", "5111",
                "source", "1", "dadatype", "操作授权", "needcheck", "1"))));
        assertEquals(1, query("select * from t_operator_auth where accountsetid = 5111 and operatorid = 5112").getRowCount());
    }

    @Test
    void copyWithinAnAccountSetAsksWhileATargetHoldsSuchRights() throws Exception {
        // Here both targets already hold rights of the copied kind, so needcheck 1 must ask both
        // times and keep the old rows.
        sql("insert into t_operator_auth (seqid, accountsetid, operatorid, authitemname, authitemvalue) values"
                + " (5151, 5151, 5151, '凭证.能否新增', '1'), (5152, 5151, 5152, '凭证.能否删除', '0')",
            "insert into nfn_group_auth (seqid, accountsetid, groupid, authitemname, authitemvalue) values"
                + " (5151, 5151, 5151, '按货品编码授权', '01'), (5152, 5151, 5152, '按货品编码授权', '09')");
        String auth = session("1", "1", "5151");
        assertEquals("1", ask(send(auth, "系统.用户/用户组权限复制", params("accountsetid", "5151", "destsourceid", "5152", "sourceid", "5151",
                "source", "1", "dadatype", "操作授权", "needcheck", "1"))));
        assertEquals("1", ask(send(auth, "系统.用户组授权复制", params("accountsetid", "5151", "destgrpid", "5152", "grpid", "5151",
                "source", "2", "dadatype", "按货品编码授权", "needcheck", "1"))));
        assertEquals("凭证.能否删除", rows("select * from t_operator_auth where operatorid = 5152").getItemValue(0, "authitemname"));
        assertEquals("09", rows("select * from nfn_group_auth where groupid = 5152").getItemValue(0, "authitemvalue"));
    }

    @Test
    void groupRightsCopyWithOperatorsAsSourceReplacesTheTargetOperatorsRights() throws Exception {
        // Operator 5162 holds an operate right and a data right before the copy.
        sql("insert into t_operator_auth (seqid, accountsetid, operatorid, authitemname, authitemvalue) values"
                + " (5161, 5161, 5161, '凭证.能否新增', '1'), (5162, 5161, 5162, '凭证.能否删除', '0'), (5163, 5161, 5162, '按单位编码授权', '01')");
        String auth = session("1", "1", "5161");
        // With source 1, the group-copy command works on operator rights: 5162's 凭证.能否删除 is
        // replaced by 5161's 凭证.能否新增, while its 按单位编码授权 data right stays, since dadatype is 操作授权.
        assertEquals("", ask(send(auth, "系统.用户组授权复制", params("accountsetid", "5161", "destgrpid", "5162", "grpid", "5161",
                "source", "1", "dadatype", "操作授权", "needcheck", "0"))));
        DBTableModel dm = rows("select * from t_operator_auth where accountsetid = 5161 and operatorid = 5162");
        assertEquals(2, dm.getRowCount());
        assertEquals("凭证.能否新增", dm.getItemValue(0, "authitemname"));
        assertEquals("按单位编码授权", dm.getItemValue(1, "authitemname"));
    }

    @Test
    void savedRightsReplaceTheNamedItems() throws Exception {
        sql("insert into t_operator_auth (seqid, accountsetid, operatorid, authitemname, authitemvalue) values"
                + " (5121, 5121, 5121, '按科目编码授权', '1001'), (5122, 5121, 5121, '按项目编码授权', '01')");
        String auth = session("1", "1", "5121");
        // One row sets 按科目编码授权 to 1002 for operator 5121; accountauth names the item being saved.
        OperateauthDbmodel dm = new OperateauthDbmodel();
        dm.appendRow();
        dm.setItemValue(0, "accountsetid", "5121");
        dm.setItemValue(0, "operatorid", "5121");
        dm.setItemValue(0, "authitemname", "按科目编码授权");
        dm.setItemValue(0, "authitemvalue", "1002");
        assertOk(send(auth, "SYS:保存授权", data(dm), params("source", "1", "sourceid", "5121", "accountsetid", "5121",
                "accountauth", "按科目编码授权")));
        DBTableModel rows = rows("select * from t_operator_auth where accountsetid = 5121");
        // The 1001 row is replaced, not duplicated, and 按项目编码授权 is untouched; that leaves two
        // rows, with 1002 first in name order.
        assertEquals(2, rows.getRowCount());
        assertEquals("1002", rows.getItemValue(0, "authitemvalue"));
        DBTableModel set = dataAt(send(auth, "SYS:查询设置的操作授权", params("source", "1", "sourceid", "5121", "accountsetid", "5121")), 1);
        assertEquals(2, set.getRowCount());
    }

    @Test
    void companiesGroupsAndOperatorsOfAnAccountSet() throws Exception {
        // Companies are inserted as 02 then 01; the reply's first row must be 01, so the list
        // comes back ordered by code.
        sql("insert into pub_company (companyid, companycode, companyname, accountsetid) values (5131, '02', 'b', 5131), (5132, '01', 'a', 5131)",
            "insert into t_sys_operator_grp (grpid, grpcode, grpname, accountsetid) values (5131, 'g5131', '组', 5131)",
            "insert into t_sys_operator (operatorid, operatorcode, operatorname, accgrpid) values (5131, 'op5131', '张三', 1)",
            "insert into t_sys_operator_accountset (seqid, operatorid, accountsetid) values (5131, 5131, 5131)");
        String auth = session("1", "1", "5131");
        assertEquals("01", dataAt(send(auth, "SYS:查询所有单位信息", params("accountsetid", "5131")), 1).getItemValue(0, "companycode"));
        DBTableModel grps = dataAt(send(auth, "系统.查询所有用户组的信息"), 1);
        // The group is located by grpid rather than by position, since the list can hold other
        // rows.
        assertEquals("组", grps.getItemValue(grps.searchColumnvalue("grpid", "5131"), "grpname"));
        DBTableModel ops = dataAt(send(auth, "系统.查询所有操作员的信息", params("accountsetid", "5131")), 1);
        // Operator 5131 is linked to account set 5131 through t_sys_operator_accountset, and the
        // list for 5131 must hold exactly that operator.
        assertEquals(1, ops.getRowCount());
        assertEquals("op5131", ops.getItemValue(0, "operatorcode"));
    }

    @Test
    void menusOfTheLicensedProductsAndTheirModules() throws Exception {
        // The product name P5141's has its quote doubled in the SQL literal but is sent unescaped
        // in the request model.
        sql("insert into t_sys_operate_menu (prodname, modulename, authitemname, checkversion, ordernum, qryauthflag) values"
                + " ('P5141''s', '凭证', '凭证.能否新增', null, 1, 0), ('P5141''s', '凭证', '凭证.能否删除', 2, 1, 1),"
                + " ('P5141''s', '账簿', '账簿.能否查询', 1, 2, 0), ('P5142', '报表', '报表.能否查询', 0, 3, 0)");
        String auth = session("1", "1", "5141");
        ServerResponse resp = send(auth, "SYS:查询全部操作授权", data(model(new String[]{"productname"}, "P5141's")), params("versiontype", "0"));
        assertOk(resp);
        // The first data model must hold two rows, and the second must list the two modules of
        // P5141's, with 账簿 second.
        assertEquals(2, dataAt(resp, 1).getRowCount());
        DBTableModel modules = dataAt(resp, 2);
        assertEquals(2, modules.getRowCount());
        assertEquals("账簿", modules.getItemValue(1, "modulename"));
        // An empty product list is refused with the prompt message.
        assertEquals("-ERROR:提示：没有可用的授权产品!", status(send(auth, "SYS:查询全部操作授权", data(model(new String[]{"productname"})),
                params("versiontype", "0"))));
    }
}
