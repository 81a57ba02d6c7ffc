/*
 * Checks the automatic backup. The SERVER command reads the settings, defaulting when the
 * properties file is absent. SAVE writes the settings, deletes old archives and starts a backup at
 * once on another thread. AutoBackupServlet reads the same file at startup and schedules backups
 * on a timer. waitZip polls until an archive can be opened, and the tests remove the settings file
 * so each starts from defaults.
 */
package com.callebex.tfnserver.admin.autobackup;

import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.npserver.dbcp.DBConnectPoolFactory;
import com.callebex.npserver.server.NPServlet;
import com.callebex.npserver.server.ServerTestSupport;
import com.callebex.sqlserver.sqlapi.SqlapiFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.util.Properties;
import java.util.Scanner;
import java.util.Set;
import java.util.zip.ZipFile;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AutoBackupTest extends ServerTestSupport {
    /**
     * Columns of the settings row, in the order SAVE reads them.
     */
    static String[] COLS = {"backpath", "filename", "time", "days", "beforedays", "delbefore"};
    static File configfile = new File(appdir, "WEB-INF/backup/backupconfig.properties");

    @Test
    void serverGivesTheSettingsAndSaveWritesThemAndBacksUpAtOnce() throws Exception {
        // Without the file, the reply shows the defaults.
        configfile.delete();
        String auth = session("-1", "1", "");
        // SERVER fills the empty model with one settings row.
        DBTableModel dm = dataAt(send(auth, "SYS:帐套自动备份", new StringCommand("SERVER"), data(model(COLS))), 1);
        assertEquals(new File(appdir, "WEB-INF/backup").getCanonicalPath(), dm.getItemValue(0, "backpath"));
        assertEquals("SMART", dm.getItemValue(0, "filename"));
        assertEquals("7", dm.getItemValue(0, "beforedays"));

        // The tab in the name checks that the records file escapes it as \t.
        sql("insert into t_sys_operator (operatorid, operatorcode, operatorname) values (11001, 'op11001', 'a\tb')");
        File dir = Files.createTempDirectory("backup11").toFile();
        // Archives are named prefix plus date; one is 8 days old and one is 7.
        File old = new File(dir, "BK" + LocalDate.now().minusDays(8) + ".zip");
        File kept = new File(dir, "BK" + LocalDate.now().minusDays(7) + ".zip");
        old.createNewFile();
        kept.createNewFile();
        // beforedays 7 with delbefore 1 deletes archives older than 7 days and keeps the one
        // exactly 7 days old.
        assertOk(send(auth, "SYS:帐套自动备份", new StringCommand("SAVE"),
                data(model(COLS, dir.getPath(), "BK", "3", "1", "7", "1"))));
        assertFalse(old.exists());
        assertTrue(kept.exists());
        try (ZipFile zip = waitZip(new File(dir, "BK" + LocalDate.now() + ".zip"))) {
            // The records file holds a tab-separated header row, then one line per row.
            String records = read(zip, "records/T_SYS_OPERATOR.txt");
            assertTrue(records.startsWith("OPERATORID\tOPERATORCODE\t"), records);
            assertTrue(records.contains("\n11001\top11001\ta\\tb\t"), records);
            assertTrue(read(zip, "tables.txt").contains("T_SYS_OPERATOR\tOPERATORID\tNUMERIC\t18\t0\t0\n"));
            assertTrue(read(zip, "sequences.txt").contains("T_SYS_OPERATOR_SEQ\t"));
        }

        // SERVER now returns the saved settings.
        dm = dataAt(send(auth, "SYS:帐套自动备份", new StringCommand("SERVER"), data(model(COLS))), 1);
        assertEquals(dir.getPath(), dm.getItemValue(0, "backpath"));
        assertEquals("BK", dm.getItemValue(0, "filename"));
        assertEquals("3", dm.getItemValue(0, "time"));
        assertEquals("1", dm.getItemValue(0, "days"));
    }

    @Test
    void startingTheServletWithSettingsSchedulesTheBackup() throws Exception {
        startWithBackupSettings("TM");
    }

    @Test
    void startingOnSqlServerSettingsBacksUpThatDatabase() throws Exception {
        File settings = new File(appdir, "WEB-INF/npserver/dbcp.properties");
        byte[] oracle = Files.readAllBytes(settings.toPath());
        // Appends SQL Server settings; when the file is loaded, later duplicate keys override the
        // earlier Oracle ones.
        Files.write(settings.toPath(), ("\ndriverClassName=com.microsoft.sqlserver.jdbc.SQLServerDriver\n"
                + "url=jdbc:sqlserver://127.0.0.1:1433;DatabaseName=tfn11\n").getBytes(), StandardOpenOption.APPEND);
        // Clears the pool factory's singleton through reflection, so the next use rebuilds it from
        // the edited file.
        Field instance = DBConnectPoolFactory.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        SqlapiFactory.defaultdb = "oracle";
        try {
            // Every ServletContext method returns the app directory path, and every ServletConfig
            // method returns that context.
            ServletContext context = (ServletContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{ServletContext.class}, (o, m, a) -> appdir.getPath());
            new NPServlet().init((ServletConfig) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{ServletConfig.class}, (o, m, a) -> context));
            startWithBackupSettings("SQ");
        } finally {
            // Restores the file and reloads the pool, so later tests connect with the original
            // settings.
            Files.write(settings.toPath(), oracle);
            DBConnectPoolFactory.getInstance().reload();
        }
    }

    /** Writes the backup settings (the first backup due at once), starts the servlet, waits for the archive and stops the servlet's timer. */
    static void startWithBackupSettings(String prefix) throws Exception {
        // backTime 0, perIod 1 and delDay 0 are the schedule values this test relies on.
        File dir = Files.createTempDirectory("timer11").toFile();
        Properties p = new Properties();
        p.put("backPath", dir.getPath());
        p.put("backPex", prefix);
        p.put("backTime", "0");
        p.put("perIod", "1");
        p.put("delDay", "0");
        configfile.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(configfile)) {
            p.store(out, null);
        }
        // A thread snapshot taken before init lets the test find the new Timer- thread the servlet
        // starts.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        AutoBackupServlet servlet = new AutoBackupServlet();
        servlet.init();
        Thread timer = Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-") && !before.contains(t)).findFirst().get();
        waitZip(new File(dir, prefix + LocalDate.now() + ".zip")).close();
        servlet.destroy();
        // destroy must stop the timer; the thread gets 10 seconds to end.
        timer.join(10000);
        assertFalse(timer.isAlive());
        // Removing the file lets later tests see the defaults.
        configfile.delete();
    }

    /** The backup writes on its own thread: wait until the zip is complete. */
    static ZipFile waitZip(File f) throws Exception {
        for (int i = 0; ; i++) {
            try {
                // Opening fails while the archive is still incomplete.
                return new ZipFile(f);
            } catch (Exception e) {
                // After 101 failed tries, about 10 seconds, the last error is rethrown.
                if (i == 100) throw e;
                Thread.sleep(100);
            }
        }
    }

    static String read(ZipFile zip, String entry) throws Exception {
        try (Scanner s = new Scanner(zip.getInputStream(zip.getEntry(entry)), "UTF-8")) {
            // The \A delimiter returns the whole entry as one token; an empty entry throws
            // NoSuchElementException.
            return s.useDelimiter("\\A").next();
        }
    }
}
