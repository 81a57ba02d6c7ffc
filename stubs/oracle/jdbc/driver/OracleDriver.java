package oracle.jdbc.driver;

import java.io.File;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Stand-in for the Oracle JDBC driver. It accepts jdbc:oracle:thin:@host:port:sid and opens the
 * H2 database <dir>/<sid> in Oracle mode (dir: system property npserver.dbdir, default target/db).
 * A new database gets the project's schema script; on first open in this JVM the Oracle
 * dictionary views the code reads are made over H2's catalogue.
 */
public class OracleDriver implements Driver {
    private static final String PREFIX = "jdbc:oracle:thin:@";
    private static final HashSet<String> prepared = new HashSet<String>();

    static {
        try {
            DriverManager.registerDriver(new OracleDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) return null;
        String sid = url.substring(url.lastIndexOf(':') + 1);
        String path = new File(System.getProperty("npserver.dbdir", "target/db"), sid).getAbsolutePath();
        Connection con = org.h2.Driver.load().connect("jdbc:h2:" + path
                + ";MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH;LOCK_TIMEOUT=10000", info);
        synchronized (prepared) {
            if (prepared.add(path)) prepare(con);
        }
        return con;
    }

    /**
     * Runs the schema script on an empty database and (re)makes the dictionary views.
     */
    static void prepare(Connection con) throws SQLException {
        Statement st = con.createStatement();
        try {
            ResultSet rs = st.executeQuery("select count(*) from information_schema.tables where table_schema = 'PUBLIC'");
            rs.next();
            if (rs.getInt(1) == 0) st.execute("runscript from 'classpath:npserver/schema.sql' charset 'UTF-8'");
            st.execute("create or replace view user_tables as select table_name from information_schema.tables"
                    + " where table_schema = 'PUBLIC' and table_type = 'BASE TABLE'");
            st.execute("create or replace view user_views as select table_name view_name, view_definition text"
                    + " from information_schema.views where table_schema = 'PUBLIC' and table_name not like 'USER\\_%'");
            st.execute("create or replace view user_sequences as select sequence_name, base_value last_number,"
                    + " increment increment_by from information_schema.sequences where sequence_schema = 'PUBLIC'");
            st.execute("create or replace view user_procedures as select routine_name object_name, routine_type object_type"
                    + " from information_schema.routines where routine_schema = 'PUBLIC'");
            st.execute("create or replace view user_source as select routine_name name, routine_type type, 1 line,"
                    + " routine_definition text from information_schema.routines where routine_schema = 'PUBLIC'");
        } finally {
            st.close();
        }
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion() {
        return 11;
    }

    public int getMinorVersion() {
        return 2;
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
