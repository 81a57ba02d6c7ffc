/*
 * Checks the administrator login command and the session check on later commands. A login with the
 * seed admin code and an empty password returns a session key, and a later command sent with that
 * key is accepted. A wrong password, an unknown admin code and an unknown session key are each
 * refused with a fixed status text.
 */
package com.callebex.tfnserver.admin.login;

import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.npserver.server.ServerTestSupport;
import com.callebex.npserver.server.TUserManager;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

class AdminloginProcessorTest extends ServerTestSupport {

    @Test
    void seedAdministratorLogsInWithEmptyPasswordAndGetsASession() {
        ServerResponse resp = send(null, "系统管理员登陆", params("adminemp", "admin", "password", ""));
        assertOk(resp);
        // The new session key is read from the reply's second command, a ParamCommand, under
        // "authstring".
        String auth = ((ParamCommand) resp.commandAt(1)).getValue("authstring");
        // Looking the key up in TUserManager shows the session is bound to account group "1" and
        // operator "-1".
        assertEquals("1", TUserManager.getUserinfo(auth).getAccgrpid());
        assertEquals("-1", TUserManager.getUserinfo(auth).getOperatorid());
        assertOk(send(auth, "SYS:获得当前服务器时间"));
    }

    @Test
    void wrongPasswordAndUnknownCodeAreRefused() {
        assertEquals("-ERROR:admin密码错误", status(send(null, "系统管理员登陆", params("adminemp", "admin", "password", "x"))));
        assertEquals("-ERROR:用户不存在或非帐套组管理员!",
                status(send(null, "系统管理员登陆", params("adminemp", "nobody", "password", ""))));
    }

    @Test
    void requestsWithoutSessionAreRefused() {
        assertEquals("-ERROR:没有登录或登录已失效", status(send("unknown", "通用查询")));
        // A command sent with no session key still gets a non-null status back; only its presence
        // is checked.
        assertNotNull(status(send(null, "SYS:查询数据库类型")));
    }
}
