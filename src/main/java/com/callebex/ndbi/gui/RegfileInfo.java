/*
 * Collects the chosen tables, views, sequences, procedures and record tables, then writes them as
 * one zip of escaped text entries. The is*reged checks let a caller avoid adding an object twice,
 * and newTargetfile supplies a destination when none is set. doRegandsavefile must run after both:
 * it reads targetfile and pulls view text, column metadata and records through the connection and
 * the registry and record writers passed in.
 */
package com.callebex.ndbi.gui;

import com.callebex.ndbi.pub.DBProcInfo;
import com.callebex.ndbi.pub.DBRecio;
import com.callebex.ndbi.pub.DBRecordIF;
import com.callebex.ndbi.pub.DBRegistryIF;
import com.callebex.ndbi.pub.DBSeqinfo;
import com.callebex.ndbi.pub.DBTableinfo;
import com.callebex.ndbi.pub.DBViewinfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.sql.Connection;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 数据库登记文件：登记的表结构、视图、序列号、存储过程，以及登记的表记录，写入目标zip文件。
 * zip中每项是UTF-8文本，一行一条，格式同DBRecio.writeLine(TAB分隔，\N为NULL)：
 * tables.txt 每列一行：表名 列名 类型 精度 小数位 可空(1/0)；views.txt：视图名 定义语句；
 * sequences.txt：序列号名 下一个值 步长；procs.txt：名称 类型 源代码；
 * records/表名.txt：第一行列名，其后每行一条记录。
 */
public class RegfileInfo {
    public File targetfile;
    public Vector<DBTableinfo> dbtables = new Vector<DBTableinfo>();
    public Vector<DBViewinfo> views = new Vector<DBViewinfo>();
    public Vector<DBSeqinfo> seqs = new Vector<DBSeqinfo>();
    public Vector<DBProcInfo> procs = new Vector<DBProcInfo>();
    public Vector<DBTableinfo> recordtables = new Vector<DBTableinfo>();

    /**
     * 没有指定目标文件时在临时目录新建一个；失败返回false
     */
    public boolean newTargetfile() {
        try {
            // Creates an empty, uniquely named file with a dbreg prefix and a .zip suffix in the
            // default temporary directory.
            targetfile = File.createTempFile("dbreg", ".zip");
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Each is*reged check is a linear scan that compares names exactly, including case.
     * isProcreged also requires the type to match, so a procedure and a function with the same
     * name count as separate entries.
     */
    public boolean isDbtablereged(String tablename) {
        for (DBTableinfo t : dbtables) if (t.getTablename().equals(tablename)) return true;
        return false;
    }

    public boolean isDbviewreged(String viewname) {
        for (DBViewinfo v : views) if (v.getViewname().equals(viewname)) return true;
        return false;
    }

    public boolean isDbseqreged(String seqname) {
        for (DBSeqinfo s : seqs) if (s.getSeqname().equals(seqname)) return true;
        return false;
    }

    public boolean isProcreged(String procname, String proctype) {
        for (DBProcInfo p : procs) if (p.getProcname().equals(procname) && p.getProctype().equals(proctype)) return true;
        return false;
    }

    public boolean isRecordtablereg(String tablename) {
        for (DBTableinfo t : recordtables) if (t.getTablename().equals(tablename)) return true;
        return false;
    }

    /**
     * 把登记的内容写入targetfile
     * @param msgout 进度信息的输出，可为null
     */
    public void doRegandsavefile(Connection con, DBRegistryIF reger, DBRecordIF recio, PrintStream msgout) throws Exception {
        ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(targetfile));
        try {
            // One writer over the zip stream serves every entry. It is never closed directly,
            // because zout.close in the finally block finishes the archive.
            Writer out = new OutputStreamWriter(zout, "UTF-8");
            zout.putNextEntry(new ZipEntry("tables.txt"));
            for (DBTableinfo t : dbtables) writeColumns(con, t.getTablename(), out);
            // The flush before each following putNextEntry is required: the writer buffers
            // characters, and without it the tail of this entry would land in the next one.
            out.flush();
            zout.putNextEntry(new ZipEntry("views.txt"));
            for (DBViewinfo v : views) DBRecio.writeLine(out, v.getViewname(), reger.getViewtext(con, v.getViewname()));
            out.flush();
            zout.putNextEntry(new ZipEntry("sequences.txt"));
            for (DBSeqinfo s : seqs) DBRecio.writeLine(out, s.getSeqname(), s.getLastnumber(), s.getIncrement());
            out.flush();
            zout.putNextEntry(new ZipEntry("procs.txt"));
            for (DBProcInfo p : procs) DBRecio.writeLine(out, p.getProcname(), p.getProctype(), p.getSource());
            out.flush();
            for (DBTableinfo t : recordtables) {
                if (msgout != null) msgout.println("登记表记录:" + t.getTablename());
                // Each record table gets its own entry named after the table, for example
                // records/T_A.txt, which the record writer fills from that table's select
                // statement.
                zout.putNextEntry(new ZipEntry("records/" + t.getTablename() + ".txt"));
                recio.writeRecords(con, t.getSelectsql(), out);
                out.flush();
            }
        } finally {
            zout.close();
        }
    }

    /**
     * 表的各列：表名 列名 类型 精度 小数位 可空
     */
    void writeColumns(Connection con, String tablename, Writer out) throws Exception {
        Statement st = con.createStatement();
        try {
            // The always-false condition returns no rows but still yields the column metadata. A
            // columnNoNulls flag writes 0, while nullable and unknown both write 1. For example, a
            // not-null column reported as NUMBER with precision 10 and scale 2 writes the table
            // name, the column name, NUMBER, 10, 2 and 0.
            ResultSetMetaData md = st.executeQuery("select * from " + tablename + " where 1 = 0").getMetaData();
            for (int i = 1; i <= md.getColumnCount(); i++)
                DBRecio.writeLine(out, tablename, md.getColumnName(i), md.getColumnTypeName(i), "" + md.getPrecision(i),
                        "" + md.getScale(i), md.isNullable(i) == ResultSetMetaData.columnNoNulls ? "0" : "1");
        } finally {
            st.close();
        }
    }
}
