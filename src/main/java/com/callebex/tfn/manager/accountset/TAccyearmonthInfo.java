/*
 * Holds an accounting year and month as text, set once in the constructor and read through two
 * getters; LogicmmHelper returns one when it finds a period.
 */
package com.callebex.tfn.manager.accountset;

/**
 * 会计年度与会计月份
 */
public class TAccyearmonthInfo {
    private String accyear;
    private String accmonth;

    public TAccyearmonthInfo(String accyear, String accmonth) {
        this.accyear = accyear;
        this.accmonth = accmonth;
    }

    public String getAccyear() {
        return accyear;
    }

    public String getAccmonth() {
        return accmonth;
    }
}
