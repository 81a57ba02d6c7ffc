/*
 * Holds a sequence's name, next value and step as text, exactly as the dictionary query returned
 * them; RegfileInfo writes them unchanged into sequences.txt.
 */
package com.callebex.ndbi.pub;

/**
 * 登记的序列号：名称、下一个值和步长
 */
public class DBSeqinfo {
    String seqname;
    String lastnumber;
    String increment;

    public DBSeqinfo(String seqname, String lastnumber, String increment) {
        this.seqname = seqname;
        this.lastnumber = lastnumber;
        this.increment = increment;
    }

    public String getSeqname() {
        return seqname;
    }

    public String getLastnumber() {
        return lastnumber;
    }

    public String getIncrement() {
        return increment;
    }
}
