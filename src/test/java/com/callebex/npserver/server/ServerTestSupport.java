/*
 * Base class for the server tests: it copies WEB-INF into a temporary directory and runs requests
 * in-process through CommandDispatcher. Helpers then read back status, data models and database
 * rows. The static setup runs once per JVM, and the database directory property points at the
 * copy, so all test classes share one database. Rows are therefore kept apart by distinct account
 * sets and keys.
 */
package com.callebex.npserver.server;

import com.callebex.np.auth.TUserinfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.Command;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.util.SelectHelper;
import com.callebex.npserver.dbcp.DBConnectPoolFactory;
import com.callebex.tpexp.tpclient.actionsetup.ServerEvent;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Vector;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs requests through the server's dispatch against a copy of WEB-INF and a database in a
 * temporary directory. Sessions are put into TUserManager directly, behind the licence check.
 */
public abstract class ServerTestSupport {
    protected static File appdir;

    static {
        try {
            Path tmp = Files.createTempDirectory("npserver");
            Path webinf = new File("src/main/webapp/WEB-INF").toPath();
            try (Stream<Path> files = Files.walk(webinf)) {
                // Files.walk visits a directory before its contents, so each target directory
                // exists before the files inside it are copied.
                for (Path p : (Iterable<Path>) files::iterator) {
                    Path target = tmp.resolve("WEB-INF").resolve(webinf.relativize(p).toString());
                    if (Files.isDirectory(p)) Files.createDirectories(target);
                    else Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
            appdir = tmp.toFile();
            System.setProperty("npserver.dbdir", new File(appdir, "db").getPath());
            CurrentappHelper.setAppdir(appdir);
        } catch (Exception e) {
            // Any failure while copying aborts class initialization, so every test class extending
            // this one fails to load.
            throw new ExceptionInInitializerError(e);
        }
    }

    /** A logged-in session of the given operator in the given account set; returns its authstring. */
    protected static String session(String operatorid, String accgrpid, String accountsetid) {
        // The accounting year, month and operator date are fixed, so server code that reads the
        // session's period sees year 2024, month 1.
        TUserinfo u = new TUserinfo(operatorid, "tester");
        u.setAccgrpid(accgrpid);
        u.setAccountsetid(accountsetid);
        u.setAccyear("2024");
        u.setAccmonth("1");
        u.setOperatordate("2024-01-15");
        // The generated authstring is stored on the user and used as the login key. Requests pass
        // it back as the authstring context value.
        String auth = TUserManager.genAuthstring(u);
        u.setAuthstring(auth);
        TUserManager.putLoginok(auth, u, "127.0.0.1");
        return auth;
    }

    protected static ServerResponse send(String auth, String command, Command... cmds) {
        return send(auth, null, command, cmds);
    }

    /** A request carrying the server event a client attaches to an action or a save. */
    protected static ServerResponse send(String auth, ServerEvent event, String command, Command... cmds) {
        ClientRequest req = new ClientRequest(command);
        for (Command c : cmds) req.addCommand(c);
        // A null auth sends the request with no authstring at all.
        if (auth != null) req.setContextvalue("authstring", auth);
        req.setServerEvent(event);
        return CommandDispatcher.dispatch(req);
    }

    protected static ParamCommand params(String... namevalues) {
        ParamCommand p = new ParamCommand();
        // Arguments alternate name and value. An odd count throws ArrayIndexOutOfBoundsException
        // when the last name has no value after it.
        for (int i = 0; i < namevalues.length; i += 2) p.addParam(namevalues[i], namevalues[i + 1]);
        return p;
    }

    protected static DataCommand data(DBTableModel dm) {
        DataCommand d = new DataCommand();
        d.setDbmodel(dm);
        return d;
    }

    /** A model with varchar columns, one new row per group of values. */
    protected static DBTableModel model(String[] cols, String... values) {
        Vector<DBColumnDisplayInfo> infos = new Vector<DBColumnDisplayInfo>();
        for (String c : cols) infos.add(new DBColumnDisplayInfo(c, "varchar"));
        DBTableModel dm = new DBTableModel(infos);
        // Values fill rows across the columns, starting a new row whenever the index is a multiple
        // of the column count. For example, two columns with values 1, 2, 3 give rows [1,2] and
        // [3, unset]. With no values the model has columns but no rows.
        for (int i = 0; i < values.length; i++) {
            if (i % cols.length == 0) dm.appendRow();
            dm.setItemValue(dm.getRowCount() - 1, cols[i % cols.length], values[i]);
        }
        return dm;
    }

    protected static String status(ServerResponse resp) {
        // The status line is the first command of each response. Success starts with +OK, while
        // errors seen here start with -Error: or -ERROR:.
        return ((StringCommand) resp.commandAt(0)).getString();
    }

    protected static void assertOk(ServerResponse resp) {
        // The status text doubles as the assertion message, so a failing test shows the server's
        // error.
        assertTrue(status(resp).startsWith("+OK"), status(resp));
    }

    protected static DBTableModel dataAt(ServerResponse resp, int i) {
        return ((DataCommand) resp.commandAt(i)).getDbmodel();
    }

    protected static void sql(String... statements) throws Exception {
        try (Connection con = DBConnectPoolFactory.getInstance().getConnection(); Statement st = con.createStatement()) {
            for (String s : statements) st.execute(s);
            // The commit runs only when the pooled connection is not in auto-commit mode, so the
            // inserted rows are committed either way.
            if (!con.getAutoCommit()) con.commit();
        }
    }

    protected static DBTableModel query(String sql) throws Exception {
        try (Connection con = DBConnectPoolFactory.getInstance().getConnection()) {
            return new SelectHelper(sql).executeSelect(con, 0, -1);
        }
    }
}
