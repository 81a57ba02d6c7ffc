/*
 * Holds one procedure or function as a registry lists it. Name and type are matched together in
 * duplicate checks, and all three values are written to procs.txt.
 */
package com.callebex.ndbi.pub;

/**
 * 登记的存储过程或函数：名称、类型和源代码(未取源代码时为null)
 */
public class DBProcInfo {
    String procname;
    String proctype;
    String source;

    public DBProcInfo(String procname, String proctype, String source) {
        this.procname = procname;
        this.proctype = proctype;
        this.source = source;
    }

    public String getProcname() {
        return procname;
    }

    public String getProctype() {
        return proctype;
    }

    public String getSource() {
        return source;
    }
}
