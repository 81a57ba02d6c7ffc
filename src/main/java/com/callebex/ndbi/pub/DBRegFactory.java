/*
 * Builds a DBDictRegistry with the dictionary queries for the named database type, matched
 * case-sensitively.
 */
package com.callebex.ndbi.pub;

/**
 * 按数据库类型(oracle、sqlserver)给出数据库对象登记器；其他类型返回null
 */
public class DBRegFactory {
    public static DBRegistryIF getDbregistry(String dbtype) {
        // Column order in each query must match what DBDictRegistry reads: name first, then next
        // value and step for sequences, or type for procedures. The source query takes the name,
        // then the type.
        if ("oracle".equals(dbtype))
            return new DBDictRegistry("select table_name from user_tables order by table_name",
                    "select view_name from user_views order by view_name",
                    "select text from user_views where view_name = ?",
                    "select sequence_name, last_number, increment_by from user_sequences order by sequence_name",
                    "select object_name, object_type from user_procedures"
                            + " where object_type in ('PROCEDURE', 'FUNCTION') order by object_name",
                    "select text from user_source where name = ? and type = ? order by line");
        // SQL Server gets a null sequence query, so listSequence returns an empty list. View and
        // procedure text is joined from syscomments chunks in colid order.
        if ("sqlserver".equals(dbtype))
            return new DBDictRegistry("select name from sysobjects where xtype = 'U' order by name",
                    "select name from sysobjects where xtype = 'V' order by name",
                    "select c.text from syscomments c, sysobjects o where c.id = o.id and o.name = ? order by c.colid",
                    null,
                    "select name, xtype from sysobjects where xtype in ('P', 'FN') order by name",
                    "select c.text from syscomments c, sysobjects o"
                            + " where c.id = o.id and o.name = ? and o.xtype = ? order by c.colid");
        return null;
    }
}
