/*
 * Checks two SYS requests on one session: the server date must equal today's local date, and the
 * database type must come back as oracle.
 */
package com.callebex.tfnserver.common;

import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.npserver.server.ServerTestSupport;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ServerDateServiceTest extends ServerTestSupport {

    @Test
    void serverDateComesFromTheDatabaseAndTheTypeFromThePool() {
        String auth = session("1", "1", "1");
        ServerResponse resp = send(auth, "SYS:获得当前服务器时间");
        assertOk(resp);
        // The date is the serverdate value of the response's second command, at index 1, written
        // as yyyy-MM-dd with no time part.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), ((ParamCommand) resp.commandAt(1)).getValue("serverdate"));
        assertEquals("oracle", status(send(auth, "SYS:查询数据库类型")));
    }
}
