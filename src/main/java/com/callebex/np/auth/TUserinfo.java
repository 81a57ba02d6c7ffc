/*
 * Serializable session record of the logged-in operator. The ID and name are fixed at
 * construction, while the code, account-set group, session string, account set, year, month and
 * operating date are filled in later through setters.
 */
package com.callebex.np.auth;

import java.io.Serializable;

/**
 * 登录用户：操作员、帐套组、会话串，以及所选帐套、会计期与操作日期
 */
public class TUserinfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String operatorid;
    private String operatorname;
    /**
     * These fields start as empty strings, so their getters return "" rather than null until a
     * setter supplies another value.
     */
    private String operatorcode = "";
    private String accgrpid = "";
    private String authstring = "";
    private String accountsetid = "";
    private String accyear = "";
    private String accmonth = "";
    private String operatedate = "";

    public TUserinfo(String operatorid, String operatorname) {
        this.operatorid = operatorid;
        this.operatorname = operatorname;
    }

    public String getOperatorid() {
        return operatorid;
    }

    public String getOperatorcode() {
        return operatorcode;
    }

    public void setOperatorcode(String operatorcode) {
        this.operatorcode = operatorcode;
    }

    public String getAccgrpid() {
        return accgrpid;
    }

    public void setAccgrpid(String accgrpid) {
        this.accgrpid = accgrpid;
    }

    public String getAuthstring() {
        return authstring;
    }

    public void setAuthstring(String authstring) {
        this.authstring = authstring;
    }

    public String getAccountsetid() {
        return accountsetid;
    }

    public void setAccountsetid(String accountsetid) {
        this.accountsetid = accountsetid;
    }

    public String getAccyear() {
        return accyear;
    }

    public void setAccyear(String accyear) {
        this.accyear = accyear;
    }

    public String getAccmonth() {
        return accmonth;
    }

    public void setAccmonth(String accmonth) {
        this.accmonth = accmonth;
    }

    public String getOperatedate() {
        return operatedate;
    }

    /**
     * This setter is the only way to change operatedate, and getOperatedate reads the same field.
     */
    public void setOperatordate(String operatedate) {
        this.operatedate = operatedate;
    }
}
