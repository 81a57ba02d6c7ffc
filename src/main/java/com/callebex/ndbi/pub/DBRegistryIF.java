/*
 * Contract for listing and reading the current user's database objects; DBRegFactory supplies an
 * implementation for each supported database type.
 */
package com.callebex.ndbi.pub;

import java.sql.Connection;
import java.util.Vector;

/**
 * 按数据库类型列出当前用户的数据库对象
 */
public interface DBRegistryIF {
    /** 表名；返回新的Vector，调用者可以删改 */
    Vector<String> listTables(Connection con) throws Exception;

    /** 视图名；返回新的Vector，调用者可以删改 */
    Vector<String> listViews(Connection con) throws Exception;

    /** 视图的定义语句 */
    String getViewtext(Connection con, String viewname) throws Exception;

    /**
     * Returns each sequence's name, next value and step; DBDictRegistry returns an empty list when
     * it has no sequence query.
     */
    Vector<DBSeqinfo> listSequence(Connection con) throws Exception;

    /**
     * 存储过程和函数
     * @param withsource 为true时同时取源代码
     */
    Vector<DBProcInfo> listProcs(Connection con, boolean withsource) throws Exception;
}
