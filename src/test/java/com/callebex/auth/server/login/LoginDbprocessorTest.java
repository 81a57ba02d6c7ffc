/*
 * Tests login-related commands: operator login, finding the accounting period of a date, storing
 * the chosen account set and operate date in the session, and changing operator and admin
 * passwords. The @BeforeAll seed creates account set 201 with periods for months 1 and 2 of one
 * year, and operator op201 whose stored password is an MD5 hash.
 */
package com.callebex.auth.server.login;

import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.utils.MD5Helper;
import com.callebex.npserver.server.ServerTestSupport;
import com.callebex.npserver.server.TUserManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class LoginDbprocessorTest extends ServerTestSupport {

    @BeforeAll
    static void data() throws Exception {
        sql("insert into t_sys_accountset (accountsetid, accountsetname, accgrpid, startyear, startmonth) values (201, 'L', 1, 2024, 1)",
            "insert into t_sys_period (periodid, accyear, accmonth, begindate, enddate, logicmm, accountsetid) values"
                + " (201, 2024, 1, timestamp '2024-01-01 00:00:00', timestamp '2024-01-31 23:59:59', 202401, 201),"
                + " (202, 2024, 2, timestamp '2024-02-01 00:00:00', timestamp '2024-02-29 23:59:59', 202402, 201)",
            "insert into t_sys_operator (operatorid, operatorcode, operatorname, password, usestatus, accgrpid) values"
                + " (201, 'op201', 'op', '" + MD5Helper.MD5("old") + "', 1, 1)");
    }

    @Test
    void operatorLoginEndsInTheLicenceRefusal() {
        // An unknown code fails with the not-exists message, including its trailing space; a known
        // operator with the right password still gets a single bare -ERROR: command, the licence
        // refusal the test name refers to.
        assertEquals("-ERROR:操作员不存在 ", status(send(null, "tfn:操作员登录", data(model(new String[]{"operatorcode", "password"}, "none", "")))));
        ServerResponse resp = send(null, "tfn:操作员登录", data(model(new String[]{"operatorcode", "password"}, "op201", "old")));
        assertEquals(1, resp.getCommandCount());
        assertEquals("-ERROR:", status(resp));
    }

    @Test
    void periodsOfTheAccountSet() {
        String auth = session("201", "1", "201");
        // A date inside the second period returns month 2 with its begin time; a date past every
        // period is refused unless islogin is 1, which falls back to the latest period.
        DBTableModel dm = dataAt(send(auth, "tfn:查询日期对应的会计期", params("accountsetid", "201", "operatedate", "2024-02-10")), 1);
        assertEquals("2", dm.getItemValue(0, "accmonth"));
        assertEquals("2024-02-01 00:00:00", dm.getItemValue(0, "begindate"));
        assertEquals("-ERROR:没有找到日期所在的会计期，重新输入",
                status(send(auth, "tfn:查询日期对应的会计期", params("accountsetid", "201", "operatedate", "2025-02-10"))));
        // at login a date past the last period takes the latest period
        dm = dataAt(send(auth, "tfn:查询日期对应的会计期", params("accountsetid", "201", "operatedate", "2025-02-10", "islogin", "1")), 1);
        assertEquals("2", dm.getItemValue(0, "accmonth"));
        // Listing the periods of the year returns both of them, month 1 first.
        dm = dataAt(send(auth, "tfn:查询账套会计期", params("accountsetid", "201", "accyear", "2024")), 1);
        assertEquals(2, dm.getRowCount());
        assertEquals("1", dm.getItemValue(0, "accmonth"));
    }

    @Test
    void chosenAccountSetAndPeriodGoIntoTheSession() {
        // The session starts with an empty last argument; after the call, TUserManager must hold
        // account set 201 and the chosen operate date for this auth.
        String auth = session("201", "1", "");
        assertOk(send(auth, "tfn:设置账套会计期", data(model(new String[]{"accountsetid", "operatedate", "accyear", "accmonth"},
                "201", "2024-02-03", "2024", "2"))));
        assertEquals("201", TUserManager.getUserinfo(auth).getAccountsetid());
        assertEquals("2024-02-03", TUserManager.getUserinfo(auth).getOperatedate());
    }

    @Test
    void passwordChangeChecksTheOldPassword() throws Exception {
        String auth = session("201", "1", "201");
        // A wrong old password is refused; a correct one stores the MD5 of the new password in
        // t_sys_operator.
        assertEquals("-ERROR:旧密码错误", status(send(auth, "tfn:修改密码", params("operatorid", "201", "oldpassword", "bad", "newpassword", "n"))));
        assertOk(send(auth, "tfn:修改密码", params("operatorid", "201", "oldpassword", "old", "newpassword", "new")));
        assertEquals(MD5Helper.MD5("new"), query("select password from t_sys_operator where operatorid = 201").getItemValue(0, "password"));
        // the administrator's password is kept per account-set group
        assertOk(send(auth, "tfn:修改密码", params("operatorid", "-1", "oldpassword", "", "newpassword", "adm")));
        assertEquals("-ERROR:admin密码错误", status(send(null, "系统管理员登陆", params("adminemp", "admin", "password", ""))));
        assertOk(send(auth, "tfn:修改密码", params("operatorid", "-1", "oldpassword", "adm", "newpassword", "")));
        assertOk(send(null, "系统管理员登陆", params("adminemp", "admin", "password", "")));
    }
}
