/*
 * Holds one account's settings as a mutable bean. The constructor fixes accountid, and each other
 * field has its own setter that stores the value unchanged, with no checks or conversions. Fields
 * never set keep Java defaults: null for strings, 0 for ints and false for flags. A caller filling
 * it from t_gl_account_v must therefore copy every column it needs.
 */
package com.callebex.tfn.manager.account;

/**
 * 科目信息：取自 t_gl_account_v 的一行
 */
public class TAccountInfo {
    private String accountid;
    private String accountcode;
    private String accountname;
    private String fullname;
    private String foreignid;
    private String uomid;
    private String unitsid;
    /**
     * direction is a plain int, so any value passed in is kept, including negatives; an unset
     * direction is 0.
     */
    private int direction;
    /**
     * Each boolean flag stays false until its setter is called.
     */
    private boolean goodsflag;
    private boolean companyflag;
    private boolean employeeflag;
    private boolean qtyflag;
    private boolean deptflag;
    private boolean projectflag;
    private boolean leaf;
    private boolean fmflag;
    private boolean ext1flag;
    private boolean ext2flag;
    private boolean ext3flag;
    private boolean ext4flag;
    private boolean ext5flag;
    private boolean ext6flag;
    private boolean bankflag;
    private boolean cashflag;
    private boolean cashequflag;
    private boolean deficit;
    private boolean profitlossflag;
    /**
     * attcashflowid and cashflowid are kept as text beside the boolean cashflowflag; setting one
     * does not change the others.
     */
    private String attcashflowid;
    private String cashflowid;
    private boolean cashflowflag;
    /**
     * accountstage is 0 until setAccountstage runs.
     */
    private int accountstage;
    private String accountsetid;
    private boolean yprofit;
    private boolean dprofit;
    private String accounttypeid;
    private boolean busiflag;
    /**
     * accounttypeflag, controlSystem and usestatus are held as strings rather than booleans, so
     * they keep exactly what was passed, including null or "".
     */
    private String accounttypeflag;
    private String controlSystem;
    private String usestatus;

    /**
     * Only accountid is set here and no setter exists for it, so it stays fixed for the life of
     * the object.
     */
    public TAccountInfo(String accountid) {
        this.accountid = accountid;
    }

    /**
     * Each setter overwrites the previous value, and passing null clears a string field.
     */
    public void setAccountcode(String accountcode) {
        this.accountcode = accountcode;
    }

    public void setAccountname(String accountname) {
        this.accountname = accountname;
    }

    public void setFullname(String fullname) {
        this.fullname = fullname;
    }

    public void setForeignid(String foreignid) {
        this.foreignid = foreignid;
    }

    public void setUomid(String uomid) {
        this.uomid = uomid;
    }

    public void setUnitsid(String unitsid) {
        this.unitsid = unitsid;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public void setGoodsflag(boolean goodsflag) {
        this.goodsflag = goodsflag;
    }

    public void setCompanyflag(boolean companyflag) {
        this.companyflag = companyflag;
    }

    public void setEmployeeflag(boolean employeeflag) {
        this.employeeflag = employeeflag;
    }

    public void setQtyflag(boolean qtyflag) {
        this.qtyflag = qtyflag;
    }

    public void setDeptflag(boolean deptflag) {
        this.deptflag = deptflag;
    }

    public void setProjectflag(boolean projectflag) {
        this.projectflag = projectflag;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    public void setFmflag(boolean fmflag) {
        this.fmflag = fmflag;
    }

    public void setExt1flag(boolean ext1flag) {
        this.ext1flag = ext1flag;
    }

    public void setExt2flag(boolean ext2flag) {
        this.ext2flag = ext2flag;
    }

    public void setExt3flag(boolean ext3flag) {
        this.ext3flag = ext3flag;
    }

    public void setExt4flag(boolean ext4flag) {
        this.ext4flag = ext4flag;
    }

    public void setExt5flag(boolean ext5flag) {
        this.ext5flag = ext5flag;
    }

    public void setExt6flag(boolean ext6flag) {
        this.ext6flag = ext6flag;
    }

    public void setBankflag(boolean bankflag) {
        this.bankflag = bankflag;
    }

    public void setCashflag(boolean cashflag) {
        this.cashflag = cashflag;
    }

    public void setCashequflag(boolean cashequflag) {
        this.cashequflag = cashequflag;
    }

    public void setDeficit(boolean deficit) {
        this.deficit = deficit;
    }

    public void setProfitlossflag(boolean profitlossflag) {
        this.profitlossflag = profitlossflag;
    }

    public void setAttcashflowid(String attcashflowid) {
        this.attcashflowid = attcashflowid;
    }

    public void setCashflowid(String cashflowid) {
        this.cashflowid = cashflowid;
    }

    public void setCashflowflag(boolean cashflowflag) {
        this.cashflowflag = cashflowflag;
    }

    public void setAccountstage(int accountstage) {
        this.accountstage = accountstage;
    }

    public void setAccountsetid(String accountsetid) {
        this.accountsetid = accountsetid;
    }

    public void setYprofit(boolean yprofit) {
        this.yprofit = yprofit;
    }

    public void setDprofit(boolean dprofit) {
        this.dprofit = dprofit;
    }

    public void setAccounttypeid(String accounttypeid) {
        this.accounttypeid = accounttypeid;
    }

    public void setBusiflag(boolean busiflag) {
        this.busiflag = busiflag;
    }

    public void setAccounttypeflag(String accounttypeflag) {
        this.accounttypeflag = accounttypeflag;
    }

    public void setControlSystem(String controlSystem) {
        this.controlSystem = controlSystem;
    }

    public void setUsestatus(String usestatus) {
        this.usestatus = usestatus;
    }
}
