package oracle.jdbc.driver;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import standin.H2StandinDriver;

/**
 * Stand-in for the Oracle JDBC driver. It accepts jdbc:oracle:thin:@host:port:sid and opens the
 * H2 database <dir>/<sid> in Oracle mode (dir: system property npserver.dbdir, default target/db).
 * A new database gets the project's schema script; on first open in this JVM the Oracle
 * dictionary views the code reads are made over H2's catalogue.
 */
public class OracleDriver extends H2StandinDriver {
    private static final String PREFIX = "jdbc:oracle:thin:@";
    /** The dictionary views, kept in schema SYS (on the search path) so they list only PUBLIC's objects. */
    private static final String[] VIEWS = {
        "user_tables as select table_name from information_schema.tables"
            + " where table_schema = 'PUBLIC' and table_type = 'BASE TABLE'",
        "user_views as select table_name view_name, view_definition text from information_schema.views"
            + " where table_schema = 'PUBLIC'",
        "user_tab_cols as select table_name, column_name, ordinal_position column_id,"
            + " case data_type when 'NUMERIC' then 'NUMBER' when 'CHARACTER VARYING' then 'VARCHAR2'"
            + " when 'TIMESTAMP' then 'DATE' else data_type end data_type,"
            + " coalesce(character_maximum_length, case data_type when 'TIMESTAMP' then 7 else 22 end) data_length,"
            + " numeric_precision data_precision, numeric_scale data_scale from information_schema.columns"
            + " where table_schema = 'PUBLIC'",
        "user_tab_columns as select * from sys.user_tab_cols",
        "user_sequences as select sequence_name, base_value last_number, increment increment_by"
            + " from information_schema.sequences where sequence_schema = 'PUBLIC'",
        "user_procedures as select routine_name object_name, routine_type object_type from information_schema.routines"
            + " where routine_schema = 'PUBLIC'",
        "user_source as select routine_name name, routine_type type, 1 line, routine_definition text"
            + " from information_schema.routines where routine_schema = 'PUBLIC'",
        "user_constraints as select constraint_name, case constraint_type when 'PRIMARY KEY' then 'P'"
            + " when 'FOREIGN KEY' then 'R' when 'UNIQUE' then 'U' else 'C' end constraint_type, table_name"
            + " from information_schema.table_constraints where table_schema = 'PUBLIC'",
        "user_cons_columns as select constraint_name, table_name, column_name, ordinal_position position"
            + " from information_schema.key_column_usage where table_schema = 'PUBLIC'",
        "user_ind_columns as select index_name, table_name, column_name, ordinal_position column_position"
            + " from information_schema.index_columns where table_schema = 'PUBLIC'"
    };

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
        return open(url.substring(url.lastIndexOf(':') + 1),
                ";MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH;LOCK_TIMEOUT=10000;SCHEMA_SEARCH_PATH=PUBLIC,SYS", info, VIEWS);
    }

    public int getMajorVersion() {
        return 11;
    }

    public int getMinorVersion() {
        return 2;
    }
}
