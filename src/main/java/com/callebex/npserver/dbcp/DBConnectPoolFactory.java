/*
 * Owns the single process-wide connection pool, built from a properties file under the application
 * directory. getInstance creates and loads it on first use; reload rereads the file, replaces the
 * pool and records the database kind in SqlapiFactory.defaultdb, which the SQL builders consult.
 * savePropfile writes one settings row back to the file, and it takes effect only on the next
 * reload.
 */
package com.callebex.npserver.dbcp;

import com.callebex.np.gui.control.DBTableModel;
import com.callebex.npserver.server.CurrentappHelper;
import com.callebex.sqlserver.sqlapi.SqlapiFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.util.Properties;

import org.apache.log4j.Category;

/**
 * 连接池，设置在 WEB-INF/npserver/dbcp.properties
 */
public class DBConnectPoolFactory {
    static Category logger = Category.getInstance(DBConnectPoolFactory.class);
    /**
     * Property names copied by savePropfile; each must be a column of the settings model.
     */
    static String[] KEYS = {"name", "username", "password", "driverClassName", "url", "maxActive", "maxIdle", "maxWait"};
    private static DBConnectPoolFactory instance;
    private DBConnectPool defaultpool;

    public static synchronized DBConnectPoolFactory getInstance() {
        // Synchronized lazy creation, so concurrent first calls build and load only one instance.
        if (instance == null) {
            instance = new DBConnectPoolFactory();
            instance.reload();
        }
        return instance;
    }

    static File propfile() {
        // Resolved on every call, so it follows the directory set by CurrentappHelper.setAppdir.
        return new File(CurrentappHelper.guessAppdir(), "WEB-INF/npserver/dbcp.properties");
    }

    public Connection getConnection() throws Exception {
        return getDefaultpool().getConnection();
    }

    public synchronized DBConnectPool getDefaultpool() {
        return defaultpool;
    }

    /**
     * 把设置模型的一行写入设置文件
     */
    public static void savePropfile(DBTableModel dm, int row) {
        Properties p = new Properties();
        for (String key : KEYS) p.setProperty(key, dm.getItemValue(row, key));
        try {
            OutputStream out = new FileOutputStream(propfile());
            try {
                p.store(out, "npserver dbcp");
            } finally {
                out.close();
            }
        } catch (Exception e) {
            // Write failures are logged and not rethrown.
            logger.error("error", e);
        }
    }

    /**
     * 重读设置文件，重建连接池；按驱动确定数据库类型
     */
    public synchronized void reload() {
        Properties p = new Properties();
        try {
            InputStream in = new FileInputStream(propfile());
            try {
                p.load(in);
            } finally {
                in.close();
            }
            // The old pool is closed only after the file loaded; if reading fails this line is
            // skipped and a pool is still built, with url and driver falling back to empty
            // strings.
            if (defaultpool != null) defaultpool.close();
        } catch (Exception e) {
            logger.error("error", e);
        }
        defaultpool = new DBConnectPool(p);
        // Any driver class name containing "oracle." selects oracle; everything else, including an
        // empty name, selects sqlserver.
        SqlapiFactory.defaultdb = defaultpool.getDriverclassname().indexOf("oracle.") >= 0 ? "oracle" : "sqlserver";
    }
}
