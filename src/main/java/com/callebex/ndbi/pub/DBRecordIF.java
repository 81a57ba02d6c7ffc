package com.callebex.ndbi.pub;

import java.io.Writer;
import java.sql.Connection;

/**
 * 表记录的读写
 */
public interface DBRecordIF {
    /**
     * 把查询出的记录写成文本：第一行列名，其后每行一条记录(格式见DBRecio.writeLine)
     */
    void writeRecords(Connection con, String selectsql, Writer out) throws Exception;
}
