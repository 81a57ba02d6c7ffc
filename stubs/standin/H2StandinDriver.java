package standin;

import java.io.File;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The common part of the stand-in JDBC drivers (stubs/): opens the H2 database <dir>/<name>
 * (dir: system property npserver.dbdir, default target/db) with the given settings. A new
 * database gets the project's schema script; on first open in this JVM the dictionary views
 * are (re)made in schema sys.
 */
public abstract class H2StandinDriver implements Driver {
    private static final HashSet<String> prepared = new HashSet<String>();

    protected static Connection open(String name, String settings, Properties info, String[] views) throws SQLException {
        String url = "jdbc:h2:" + new File(System.getProperty("npserver.dbdir", "target/db"), name).getAbsolutePath() + settings;
        Connection con = org.h2.Driver.load().connect(url, info);
        synchronized (prepared) {
            if (prepared.add(url)) prepare(con, views);
        }
        return con;
    }

    /**
     * Runs the schema script on an empty database and (re)makes the dictionary views.
     */
    static void prepare(Connection con, String[] views) throws SQLException {
        Statement st = con.createStatement();
        try {
            ResultSet rs = st.executeQuery("select count(*) from INFORMATION_SCHEMA.tables where table_schema = 'PUBLIC'");
            rs.next();
            if (rs.getInt(1) == 0) st.execute("runscript from 'classpath:npserver/schema.sql' charset 'UTF-8'");
            st.execute("create schema if not exists sys");
            for (String view : views) st.execute("create or replace view sys." + view);
        } finally {
            st.close();
        }
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
