/*
 * Checks the database connection settings actions. The query action parses dbcp.properties into
 * host, port and SID. The set action writes new settings only when they connect.
 */
package com.callebex.tfnserver.admin.configdb;

import com.callebex.np.gui.control.DBTableModel;
import com.callebex.npserver.server.ServerTestSupport;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConfigdbProcessorTest extends ServerTestSupport {
    static String[] COLS = {"dbtype", "ip", "port", "sid", "username", "userpassword", "maxActive", "maxIdle"};

    @Test
    void queryParsesTheSettingsAndSaveWritesThemWhenTheyConnect() throws Exception {
        query("select 1 from dual"); // the database exists before settings are tried on it
        String auth = session("-1", "1", "");
        // The host, port and SID come from the configured URL.
        DBTableModel dm = dataAt(send(auth, "系统管理查询数据库连接"), 1);
        assertEquals("127.0.0.1", dm.getItemValue(0, "ip"));
        assertEquals("1521", dm.getItemValue(0, "port"));
        assertEquals("tfn", dm.getItemValue(0, "sid"));

        // A wrong password fails to connect, so nothing is written.
        assertEquals("-ERROR:连接设置不正确，无法连接数据库", status(send(auth, "系统管理设置数据库连接",
                data(model(COLS, "oracle", "127.0.0.1", "1521", "tfn", "tfn", "wrong", "20", "5")))));
        assertOk(send(auth, "系统管理设置数据库连接", data(model(COLS, "oracle", "localhost", "1521", "tfn", "tfn", "tfn", "15", "3"))));
        // Read as ISO-8859-1, the encoding of properties files.
        String props = new String(Files.readAllBytes(new File(appdir, "WEB-INF/npserver/dbcp.properties").toPath()), "ISO-8859-1");
        assertTrue(props.contains("maxActive=15"), props);
        dm = dataAt(send(auth, "系统管理查询数据库连接"), 1);
        assertEquals("localhost", dm.getItemValue(0, "ip"));
        // The server still answers after the settings change.
        assertOk(send(auth, "SYS:获得当前服务器时间"));
    }
}
