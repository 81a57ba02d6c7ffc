/*
 * Host and port in the URL are ignored, and the database name picks a local H2 file, whereas the
 * real driver opens a network connection to the named server.
 */
package com.microsoft.sqlserver.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.H2StandinDriver;

/**
 * Stand-in for the SQL Server JDBC driver and server. It accepts
 * jdbc:sqlserver://host:port;DatabaseName=name;... and opens the H2 database <dir>/<name> in
 * MSSQLServer mode, names kept as created and matched without regard to case (dir: system
 * property npserver.dbdir, default target/db). A new database gets the project's schema script; on first open in this JVM the
 * SQL Server catalogue views the code reads are made over H2's catalogue. The connection
 * rewrites the few statements H2 cannot parse into ones that do the same.
 */
public class SQLServerDriver extends H2StandinDriver {
    private static final String PREFIX = "jdbc:sqlserver://";
    private static final Pattern DATABASE = Pattern.compile("(?i);\\s*databaseName\\s*=\\s*([^;]+)");
    /** The catalogue views, kept in schema sys (on the search path); names compare case-insensitively. */
    private static final String[] VIEWS = {
        "sysobjects as select cast(table_name as varchar_ignorecase) name, ora_hash(table_name) id,"
            + " case table_type when 'VIEW' then 'V' else 'U' end xtype, 0 parent_obj"
            + " from INFORMATION_SCHEMA.tables where table_schema = 'PUBLIC'"
            + " union all select cast(constraint_name as varchar_ignorecase), ora_hash(constraint_name), case constraint_type"
            + " when 'PRIMARY KEY' then 'PK' when 'FOREIGN KEY' then 'F' when 'UNIQUE' then 'UQ' else 'C' end, ora_hash(table_name)"
            + " from INFORMATION_SCHEMA.table_constraints where table_schema = 'PUBLIC'",
        "syscolumns as select cast(column_name as varchar_ignorecase) name, ora_hash(table_name) id, ordinal_position colid"
            + " from INFORMATION_SCHEMA.columns where table_schema = 'PUBLIC'",
        "sysindexes as select cast(coalesce(c.constraint_name, i.index_name) as varchar_ignorecase) name,"
            + " ora_hash(i.table_name) id, ora_hash(i.index_name) indid from INFORMATION_SCHEMA.indexes i"
            + " left join INFORMATION_SCHEMA.table_constraints c on c.index_name = i.index_name"
            + " and c.constraint_type in ('PRIMARY KEY', 'UNIQUE') where i.table_schema = 'PUBLIC'",
        "sysindexkeys as select ora_hash(k.table_name) id, ora_hash(k.index_name) indid, c.ordinal_position colid,"
            + " k.ordinal_position keyno from INFORMATION_SCHEMA.index_columns k join INFORMATION_SCHEMA.columns c"
            + " on c.table_schema = k.table_schema and c.table_name = k.table_name and c.column_name = k.column_name"
            + " where k.table_schema = 'PUBLIC'",
        "syscomments as select ora_hash(table_name) id, 1 colid, view_definition text from INFORMATION_SCHEMA.views"
            + " where table_schema = 'PUBLIC'",
        "tables as select name, id object_id from sys.sysobjects where xtype = 'U'",
        "types as select * from (values (56, 'int'), (61, 'datetime'), (106, 'decimal'), (108, 'numeric'), (127, 'bigint'),"
            + " (167, 'varchar')) t(user_type_id, name)",
        "columns as select ora_hash(c.table_name) object_id, cast(c.column_name as varchar_ignorecase) name,"
            + " t.user_type_id, case c.data_type when 'NUMERIC' then c.numeric_precision else 0 end precision,"
            + " coalesce(c.numeric_scale, 0) scale, c.character_maximum_length max_length from INFORMATION_SCHEMA.columns c left join sys.types t on t.name ="
            + " case coalesce(c.declared_data_type, c.data_type) when 'CHARACTER VARYING' then 'varchar' when 'TIMESTAMP' then 'datetime'"
            + " when 'INTEGER' then 'int' else lower(coalesce(c.declared_data_type, c.data_type)) end where c.table_schema = 'PUBLIC'"
    };
    /** What H2 cannot parse, and the statement that does the same. */
    private static final String[][] REWRITES = {
        {"(?i)convert\\s*\\(([^,]+),(.+?),\\s*23\\s*\\)", "convert($1, cast($2 as date))"},
        {"(?is)^\\s*(?:exec\\s+)?sp_rename\\s+'([^'.]+)\\.([^']+)'\\s*,\\s*'([^']+)'\\s*,\\s*'column'\\s*$",
            "alter table [$1] alter column [$2] rename to [$3]"},
        {"(?is)^\\s*(?:exec\\s+)?sp_rename\\s+'([^'.]+)\\.([^']+)'\\s*,\\s*'([^']+)'\\s*,\\s*'index'\\s*$", "alter index [$2] rename to [$3]"},
        {"(?is)^\\s*exec\\s+sp_addextendedproperty\\s+N'MS_Description'\\s*,\\s*N'((?:[^']|'')*)'\\s*,\\s*N'user'\\s*,\\s*N'dbo'"
            + "\\s*,\\s*N'table'\\s*,\\s*N'([^']+)'\\s*,\\s*N'column'\\s*,\\s*N'([^']+)'\\s*$", "comment on column [$2].[$3] is '$1'"},
        {"(?is)^\\s*exec\\s+sp_helptext\\s+\\?\\s*$", "select c.text from syscomments c join sysobjects o on c.id = o.id where o.name = ?"},
        {"(?is)^\\s*drop\\s+index\\s+([^\\s.]+)\\.(\\S+)\\s*$", "drop index $2"},
        {"(?i)\\binformation_schema\\.", "INFORMATION_SCHEMA."}
    };

    static {
        try {
            DriverManager.registerDriver(new SQLServerDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) return null;
        Matcher m = DATABASE.matcher(url);
        // The real driver uses the login's default database when DatabaseName is absent and also
        // reads it from the properties; this stub reads only the URL and throws.
        if (!m.find()) throw new SQLException("连接串中没有DatabaseName：" + url);
        Connection con = open(m.group(1).trim(), ";MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;LOCK_TIMEOUT=10000"
                + ";SCHEMA_SEARCH_PATH=PUBLIC,sys", info, VIEWS);
        return (Connection) rewriting(con, Connection.class);
    }

    /**
     * The object seen through its interface: SQL text handed to it is rewritten, and the
     * statements it creates do the same.
     */
    static Object rewriting(final Object target, Class<?> type) {
        return Proxy.newProxyInstance(SQLServerDriver.class.getClassLoader(), new Class<?>[]{type}, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                // The real driver sends SQL unchanged; here any String first argument, on the
                // connection and on statements from createStatement, is rewritten first.
                if (args != null && args.length > 0 && args[0] instanceof String) args[0] = rewrite((String) args[0]);
                try {
                    Object result = method.invoke(target, args);
                    return method.getName().equals("createStatement") ? rewriting(result, Statement.class) : result;
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
        });
    }

    static String rewrite(String sql) {
        for (String[] r : REWRITES) sql = sql.replaceAll(r[0], r[1]);
        return sql;
    }

    public int getMajorVersion() {
        // The real driver reports its own build's version; this stub always reports 4.2.
        return 4;
    }

    public int getMinorVersion() {
        return 2;
    }
}
