/*
 * Handles login-related client requests on the server. process matches the request's command
 * string and passes it to a handler that logs an operator in, changes a password, stores the
 * chosen account set and period in the session, or looks up accounting periods by date or by year.
 * Each handler reads its input from the request's second command (index 1). Each one replies by
 * adding commands to the response: a "+OK" string followed by data commands on success, or a
 * "-ERROR:" string on failure. Most handlers open their own connection with getConnection and
 * close it in a finally block; changePassword instead runs inside exec with a CallbackIF. doLogin
 * registers a new TUserinfo with TUserManager.putLoginok, and setAccountsetid later registers the
 * caller's userinfo again under its existing authstring.
 */
package com.callebex.auth.server.login;

import com.callebex.np.auth.TUserinfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.env.comm.b;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.utils.DecimalHelper;
import com.callebex.np.utils.DefaultNPParam;
import com.callebex.np.utils.MD5Helper;
import com.callebex.npserver.server.CallbackIF;
import com.callebex.npserver.server.GetServerConfig;
import com.callebex.npserver.server.RequestProcessorAdapter;
import com.callebex.npserver.server.SecurityChecker;
import com.callebex.npserver.server.TUserManager;
import com.callebex.sqlserver.sqlapi.SqlJoinSelect;
import com.callebex.sqlserver.sqlapi.SqlSelect;
import com.callebex.sqlserver.sqlapi.SqlTable;
import com.callebex.sqlserver.sqlapi.SqlUpdate;
import com.callebex.sqlserver.sqlapi.SqlUpdateColumnvalue;
import com.callebex.sqlserver.sqlapi.SqlWhereJoincond;
import com.callebex.sqlserver.sqlapi.SqlWheresubcond;
import com.callebex.sqlserver.sqlapi.SqlapiFactory;
import com.callebex.sqlserver.sqlapi.SqlapiIF;
import com.callebex.tfnserver.admin.login.AdminpasswordManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Category;

public class LoginDbprocessor extends RequestProcessorAdapter {
    Category logger = Category.getInstance(LoginDbprocessor.class);
    /**
     * These command strings are matched exactly, with String.equals, against
     * ClientRequest.getCommand in process. Clients must send exactly the same text, so editing any
     * of these values stops requests that use the old text from reaching their handler.
     */
    static String COMMAND_SETACCOUNTSET = "tfn:设置账套会计期";
    static String COMMAND_LOGIN = "tfn:操作员登录";
    static String COMMAND_QUERYDATEPERIOD = "tfn:查询日期对应的会计期";
    static String COMMAND_QUERYYEARPERIODS = "tfn:查询账套会计期";
    static String COMMAND_CHANGEPASSWORD = "tfn:修改密码";

    /**
     * The branches are exclusive, so at most one handler runs. Whatever the command, control then
     * passes to the adapter's process, and its value is returned; an unrecognised command only
     * reaches the superclass. A null command throws NullPointerException at the first equals.
     */
    public int process(final TUserinfo userinfo, final ClientRequest req,
                       final ServerResponse resp) throws Exception {
        String command = req.getCommand();
        if (command.equals(COMMAND_SETACCOUNTSET)) {
            setAccountsetid(userinfo, req, resp);
        } else if (command.equals(COMMAND_LOGIN)) {
            doLogin(userinfo, req, resp);
        } else if (command.equals(COMMAND_QUERYDATEPERIOD)) {
            queryAccyearmonth(userinfo, req, resp);
        } else if (command.equals(COMMAND_QUERYYEARPERIODS)) {
            queryAccmonth(userinfo, req, resp);
        } else if (command.equals(COMMAND_CHANGEPASSWORD)) {
            changePassword(userinfo, req, resp);
        }
        return super.process(userinfo, req, resp);
    }

    private void changePassword(final TUserinfo userinfo,
                                final ClientRequest req, final ServerResponse resp) {
        // The body runs through exec with resp. Exceptions thrown inside it, such as a wrong old
        // password, are left to exec rather than written to resp here.
        exec(new CallbackIF() {
            public void exec(Connection con) throws Exception {
                // Expects a ParamCommand at index 1 carrying operatorid, oldpassword and
                // newpassword.
                ParamCommand pc = (ParamCommand) req.commandAt(1);
                String operatorid = pc.getValue("operatorid");
                String oldpassword = pc.getValue("oldpassword");
                String newpassword = pc.getValue("newpassword");
                // Operator id "-1" takes a separate path. It goes through AdminpasswordManager
                // keyed by the session's accgrpid and never touches t_sys_operator.
                if (operatorid.equals("-1")) { //ADMIN 用户
                    String adminpassword = AdminpasswordManager
                            .getAdminpassword(userinfo.getAccgrpid());
                    // If the stored admin password is empty, any old password is accepted.
                    // Otherwise the supplied value must match exactly, and it is compared as
                    // given, without the MD5Helper digest used for ordinary operators.
                    if (adminpassword.length() > 0
                            && !adminpassword.equals(oldpassword))
                        throw new Exception("-ERROR:admin密码错误");
                    AdminpasswordManager.writePassword(newpassword, userinfo
                            .getAccgrpid());
                    resp.addCommand(new StringCommand("+OK:密码修改成功 "));
                    return;
                }

                // Empty strings are left as they are rather than digested. An operator whose
                // stored password is empty therefore matches only an empty old password. The new
                // password follows the same rule, which lets it be cleared to empty.
                if (oldpassword.length() > 0) {
                    oldpassword = MD5Helper.MD5(oldpassword);
                }
                if (newpassword.length() > 0) {
                    newpassword = MD5Helper.MD5(newpassword);
                }

                SqlSelect select = new SqlSelect("t_sys_operator");
                select.addSelectcolumn("operatorid");
                select.addSelectcolumn("operatorcode");
                select.addSelectcolumn("operatorname");
                select.addSelectcolumn("password");
                select.where.addSubcond(new SqlWheresubcond("operatorid", "=",
                        operatorid, 0));
                // Uses the same connection that the update and commit below use, so the check and
                // the write share one connection.
                DBTableModel operatordm = LoginDbprocessor.this.execSelect(con, select);

                //判断是否有这条数据
                if (operatordm.getRowCount() == 0) {
                    throw new Exception("操作员或密码错误");
                }
                // Only the first row is read; operatorid is expected to identify a single
                // operator.
                String savedpassword = operatordm.getItemValue(0, "password");

                // savedpassword is compared with the digested oldpassword, so a stored value must
                // be in the same digest form.
                if (!savedpassword.equals(oldpassword)) {
                    throw new Exception("旧密码错误");
                }

                SqlUpdate update = new SqlUpdate();
                update.table("t_sys_operator");
                update.columnvalue("password", newpassword, 1);
                update.where("operatorid", operatorid);
                SqlapiFactory.getDefault().execUpdate(con, update);

                // The success reply is added only after the commit returns. An exception during
                // the update or the commit skips the reply.
                con.commit();
                resp.addCommand(new StringCommand("+OK:密码修改成功 "));
            }
        }, resp);
    }

    /**
     * Checks run in a fixed order: the operator exists, has an accgrpid, passes the license check
     * when lictype is "1", is enabled (usestatus "1"), gives a matching password, and belongs to
     * at least one operator group. The first failure adds a "-ERROR:" or other failure string and
     * returns. Only after every check passes is an authstring generated and the session
     * registered.
     */
    protected void doLogin(final TUserinfo userinfo, final ClientRequest req,
                           final ServerResponse resp) {
        // The client sends a DataCommand whose first row holds operatorcode and the password as
        // typed.
        DataCommand dcmd = (DataCommand) req.commandAt(1);
        final DBTableModel dm = dcmd.getDbmodel();
        String operatorcode = dm.getItemValue(0, "operatorcode");
        String password = dm.getItemValue(0, "password");
        String lictype = GetServerConfig.getLictype();
        // Same empty-password rule as changePassword: an empty entry stays empty, so it matches
        // only an operator stored with an empty password.
        if (password.length() > 0) {
            password = MD5Helper.MD5(password);
        }

        Connection con = null;
        ResultSet rs = null;

        try {
            con = getConnection(); //connect
            SqlSelect select = new SqlSelect("t_sys_operator");
            select.addSelectcolumn("*");
            select.where.addSubcond(new SqlWheresubcond("operatorcode", "=",
                    operatorcode, 1));
            SqlapiIF sql = SqlapiFactory.getDefault();
            // rs stays open until after the password check. The early returns below rely on the
            // finally block to close it.
            rs = sql.execSelect(con, select);
            DBTableModel operatordm = sql.createFromRS(rs);

            //判断是否有这条数据
            if (operatordm.getRowCount() == 0) {
                resp.addCommand(new StringCommand("-ERROR:操作员不存在 "));
                return;
            }
            String operatorid = operatordm.getItemValue(0, "operatorid");
            String operatorname = operatordm.getItemValue(0, "operatorname");
            String accgrpid = operatordm.getItemValue(0, "accgrpid");

            // Both null and an empty accgrpid stop the login. SecurityChecker and later TUserinfo
            // use depend on this id.
            if (accgrpid == null || accgrpid.equals("")) { // 没有对应的帐套组
                resp.addCommand(new StringCommand("-ERROR:操作员没有对应的帐套组 "));
                return;
            }
            // A new TUserinfo is built instead of the incoming userinfo. It is handed to
            // TUserManager only after every remaining check passes.
            TUserinfo tUserinfo = new TUserinfo(operatorid, operatorname);
            tUserinfo.setAccgrpid(accgrpid);

            // Fetched before the branch, but used only for the two failure replies inside it.
            String[] info = GetServerConfig.getInfoMsg(lictype);

            //检查许可证，并写入公司名称
            if (lictype.equals("1")) {
                SecurityChecker checker = new SecurityChecker(tUserinfo
                        .getAccgrpid());
                if (checker.getCuslicense() == null) {
                    resp.addCommand(new StringCommand(b.a(info[0],info[1])));
                    return;
                }
                // The customer name and its MD5Helper digest are written to every t_sys_accountset
                // row of this accgrpid and committed before onCheckDog runs. That write stays even
                // if the dog check, the usestatus check or the password check then rejects the
                // login.
                String companyname = checker.getCustomname();
                String md5 = MD5Helper.MD5(companyname);
                SqlUpdate su = new SqlUpdate();
                su.table("t_sys_accountset");
                su.addColumnvalue(new SqlUpdateColumnvalue("companyname",
                        companyname, 1));
                su.addColumnvalue(new SqlUpdateColumnvalue("cipcompanyname",
                        md5, 1));
                su.where.addSubcond(new SqlWheresubcond("accgrpid", "=",
                        accgrpid, 0));
                SqlapiFactory.getDefault().execUpdate(con, su);
                con.commit();
                //check usb dog
                if (DefaultNPParam.debug != 1) {
                    int r = checker.onCheckDog();
                    if (r != 0) {
                        resp.addCommand(new StringCommand(b.a(info[0],info[1])));
                        return;
                    }
                }
            }

            String usestatus = operatordm.getItemValue(0, "usestatus");
            // The constant is on the left, so a null usestatus also counts as disabled.
            if (!"1".equals(usestatus)) {
                resp.addCommand(new StringCommand("-ERROR:操作员被停用,不允许登录"));
                return;
            }
            String savedpassword = operatordm.getItemValue(0, "password");
            // Two messages separate an empty attempt from a wrong one. Both return before any
            // authstring or session is created.
            if (!savedpassword.equals(password)) {
                if (password.length() == 0) {
                    resp.addCommand(new StringCommand("-ERROR:您的密码不为空,请输入密码。"));
                } else {
                    resp.addCommand(new StringCommand("-ERROR:您的密码错误,请重新输入密码。"));
                }
                return;
            }
            // Closed and nulled here because rs is reused for the join below, and the finally
            // block can close only the last result set it holds.
            rs.close();
            rs = null;
            SqlSelect selectgroup = new SqlSelect("t_sys_operator_to_grp");
            selectgroup.where("operatorid", operatorid);
            selectgroup.column("*");
            // groupdm is only counted, then freed on both the failure and the success path.
            DBTableModel groupdm = super.execSelect(con, selectgroup);
            if (groupdm.getRowCount() < 1) {
                resp.addCommand(new StringCommand(
                        "-ERROR:用户不属于任何操作员组,不允许登录"));
                groupdm.freeMemory();
                return;
            }
            groupdm.freeMemory();

            tUserinfo.setOperatorcode(operatorcode);

            // The session is registered before the account sets are queried. A failure after this
            // point still sends an error string, while TUserManager already holds the
            // registration.
            String authstring = TUserManager.genAuthstring(tUserinfo);
            tUserinfo.setAuthstring(authstring);
            // The client address comes from the request's localip context value; setAccountsetid
            // passes the same value again later.
            String ip = req.getContextvalue("localip");
            TUserManager.putLoginok(authstring, tUserinfo, ip);

            // Joins the operator's account-set links to t_sys_accountset by accountsetid,
            // restricted to this operator and sorted by accountsetname.
            SqlJoinSelect jselect = new SqlJoinSelect();
            jselect.addTable(new SqlTable("t_sys_operator_accountset"));
            jselect.addTable(new SqlTable("t_sys_accountset"));
            jselect.addSelectcolumn("t_sys_accountset.accountsetid");
            jselect.addSelectcolumn("t_sys_accountset.accountsetname");
            jselect.where
                    .addJoincond(new SqlWhereJoincond(
                            "t_sys_operator_accountset.accountsetid",
                            "t_sys_accountset.accountsetid"));
            jselect.where
                    .addSubcond(new SqlWheresubcond("operatorid", "=",
                            operatorid, 0));
            jselect.orderAsc("t_sys_accountset.accountsetname");
            rs = sql.execJoinSelect(con, jselect);
            DBTableModel setaccdm = sql.createFromRS(rs);

            //移除没有会计期的帐套
            for (int row = 0; row < setaccdm.getRowCount(); row++) {
                String accountsetid = setaccdm.getItemValue(row,
                        "accountsetid");
                if (!hasaccountperiod(con, accountsetid)) {
                    setaccdm.removeRow(row);
                    row--;
                }
            }

            rs.close();
            rs = null;
            // The response order is fixed: "+OK", a ParamCommand with the authstring, the operator
            // row with every column the select * returned, then the filtered account sets sorted
            // by name.
            resp.addCommand(new StringCommand("+OK"));
            ParamCommand resppcmd = new ParamCommand();
            resp.addCommand(resppcmd);
            resppcmd.addParam("authstring", authstring);

            DataCommand operatordcmd = new DataCommand();
            resp.addCommand(operatordcmd);
            operatordcmd.setDbmodel(operatordm);

            DataCommand setaccdcmd = new DataCommand();
            setaccdcmd.setDbmodel(setaccdm);
            resp.addCommand(setaccdcmd);

        } catch (Exception e) {
            // Any exception becomes "-ERROR:" plus its message and is not rethrown.
            logger.error("error", e);
            resp.addCommand(new StringCommand("-ERROR:" + e.getMessage()));
        } finally {
            // Close failures are swallowed, so a failed result-set close does not stop the
            // connection from being closed.
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e1) {
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException e2) {
                }
            } //关闭连接
        }
    }

    /**
     * 判断某个帐套是否有会计期
     * @param con
     * @param accountsetid
     * @return
     * @throws Exception
     */
    private boolean hasaccountperiod(Connection con,String accountsetid)
            throws Exception{
        // Returns true when T_SYS_PERIOD has at least one row for accountsetid. It fetches every
        // matching row and only checks whether the count is above zero. The caller's connection is
        // used and left open.
        SqlSelect select = new SqlSelect("T_SYS_PERIOD");
        select.column("*");
        select.where("accountsetid",accountsetid);
        DBTableModel dm= super.execSelect(con, select);
        if(dm.getRowCount()>0){
            return true;
        }else{
            return false;
        }
    }

    /**
     * 根据用户编码， 查询用户信息
     * @param userinfo
     * @param req
     * @param resp
     */
    void queryBycode(TUserinfo userinfo, ClientRequest req, ServerResponse resp) {
        // Returns "+OK" and the operator rows for operatorcode. When nothing matches, the empty
        // table is still sent and the account-set join is skipped, so the client gets two commands
        // instead of three.
        ParamCommand pcmd = (ParamCommand) req.commandAt(1);
        String operatorcode = pcmd.getValue("operatorcode");
        Connection con = null;
        ResultSet rs = null;
        try {
            con = getConnection(); //connect
            //查询操作员信息
            SqlSelect select = new SqlSelect("t_sys_operator");
            select.addSelectcolumn("operatorid");
            select.addSelectcolumn("operatorname");
            select.addSelectcolumn("password");
            select.where.addSubcond(new SqlWheresubcond("operatorcode", "=",
                    operatorcode, 1));
            SqlapiIF sql = SqlapiFactory.getDefault();
            rs = sql.execSelect(con, select);
            DBTableModel dm = sql.createFromRS(rs);
            rs.close();
            rs = null;
            DataCommand dcmd = new DataCommand();
            dcmd.setDbmodel(dm);

            //判断是否有这条数据
            if (dm.getRowCount() == 0) {
                resp.addCommand(new StringCommand("+OK"));
                resp.addCommand(dcmd);
                return;
            }

            //查询操作员拥有的帐套
            String operatorid = dm.getItemValue(0, "operatorid");
            // Takes only the first row's operatorid, even if several rows share the code.
            SqlJoinSelect jselect = new SqlJoinSelect();
            jselect.addTable(new SqlTable("t_sys_operator_accountset"));
            jselect.addTable(new SqlTable("t_sys_accountset"));
            jselect.addSelectcolumn("t_sys_accountset.accountsetid");
            jselect.addSelectcolumn("t_sys_accountset.accountsetname");
            jselect.where
                    .addJoincond(new SqlWhereJoincond(
                            "t_sys_operator_accountset.accountsetid",
                            "t_sys_accountset.accountsetid"));
            jselect.where
                    .addSubcond(new SqlWheresubcond("operatorid", "=",
                            operatorid, 0));
            rs = sql.execJoinSelect(con, jselect);
            DBTableModel setaccdm = sql.createFromRS(rs);

            rs.close();
            rs = null;
            resp.addCommand(new StringCommand("+OK"));
            resp.addCommand(dcmd);

            DataCommand setaccdcmd = new DataCommand();
            setaccdcmd.setDbmodel(setaccdm);
            resp.addCommand(setaccdcmd);

        } catch (Exception e) {
            logger.error("error", e);
            resp.addCommand(new StringCommand("-ERROR:" + e.getMessage()));
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e1) {
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException e2) {
                }
            } //关闭连接
        }
    }

    /**
     * 根据日期 查询所在的会计期
     * @param userinfo
     * @param req
     * @param resp
     */
    void queryAccyearmonth(TUserinfo userinfo, ClientRequest req,
                           ServerResponse resp) {
        // Finds the t_sys_period row of the account set whose begindate to enddate span contains
        // operatedate. In login mode, a date outside every period falls back to the first period
        // from the start month if the date is earlier, or to the latest period otherwise. Also in
        // login mode, a matched period has its enddate replaced by operatedate.
        ParamCommand pcmd = (ParamCommand) req.commandAt(1);
        String accountsetid = pcmd.getValue("accountsetid");
        String operatedate = pcmd.getValue("operatedate");
        String isloginvalue = pcmd.getValue("islogin");
        // Only the exact string "1" turns on login mode; null or any other value means a plain
        // query that fails when no period matches.
        boolean islogin = (isloginvalue != null && "1".equals(isloginvalue));

        Connection con = null;
        ResultSet rs = null;
        try {
            con = getConnection(); //connect
            SqlSelect select;
            SqlapiIF sql;

            //(1)得到帐套的初始化年月
            select = new SqlSelect("t_sys_accountset");
            select.addSelectcolumn("startyear");
            select.addSelectcolumn("startmonth");
            select.where.addSubcond(new SqlWheresubcond("accountsetid", "=",
                    accountsetid, 0));
            sql = SqlapiFactory.getDefault();
            rs = sql.execSelect(con, select);
            DBTableModel dmaccset = sql.createFromRS(rs);
            rs.close();
            rs = null;
            String startyear = dmaccset.getItemValue(0, "startyear");
            String startmonth = dmaccset.getItemValue(0, "startmonth");
            // The padding matters for the string join in startyearmonth below. The numeric
            // startlogicmm comes out the same with or without it.
            if (startmonth.length() < 2) {
                startmonth = "0" + startmonth;
            }
            // startlogicmm is year times 100 plus month, computed through DecimalHelper. For
            // example, startyear "1234" and startmonth "07" give 123407.
            String startlogicmm = DecimalHelper.add(DecimalHelper.multi(startyear, "100",0), startmonth,0);

            //(2)求出该日期所在的会计期间的日期区间
            select = new SqlSelect("t_sys_period");
            select.addSelectcolumn("accyear");
            select.addSelectcolumn("accmonth");
            select.addSelectcolumn("begindate");
            select.addSelectcolumn("enddate");
            select.where.addSubcond(new SqlWheresubcond("accountsetid", "=",
                    accountsetid, 0));
            // A period matches when begindate <= operatedate <= enddate, with both ends inclusive.
            select.where.addSubcond(new SqlWheresubcond("begindate", "<=",
                    operatedate, 2));
            select.where.addSubcond(new SqlWheresubcond("enddate", ">=",
                    operatedate, 2));
            rs = sql.execSelect(con, select);
            DBTableModel dm = sql.createFromRS(rs);
            rs.close();
            rs = null;
            if (dm.getRowCount() == 0) {
                if(!islogin) {
                    resp.addCommand(new StringCommand("-ERROR:没有找到日期所在的会计期，重新输入"));
                    return;
                }
                // operatedate is expected in yyyy-MM-dd form: positions 0-3 give the year and 5-6
                // the month. A string shorter than seven characters throws
                // StringIndexOutOfBoundsException, which the catch reports.
                String y = operatedate.substring(0,4);
                String m = operatedate.substring(5,7);
                String startyearmonth = startyear+startmonth;
                String dateyearmonth = y+m;
                // Compares yyyymm values as integers. For example, dateyearmonth 123406 against
                // startyearmonth 123407 counts as earlier, so the first period at or after the
                // start is taken.
                if(Integer.valueOf(dateyearmonth).intValue()<Integer.valueOf(startyearmonth).intValue()) {
                    //取初始化年月的会计期间
                    select = new SqlSelect("t_sys_period");
                    select.addSelectcolumn("accyear");
                    select.addSelectcolumn("accmonth");
                    select.addSelectcolumn("begindate");
                    // In this branch, enddate is set to the period's own begindate, so the client
                    // receives a range that starts and ends on the same day.
                    select.addSelectcolumn("begindate as enddate");
                    select.where.addSubcond(new SqlWheresubcond("accountsetid", "=",
                                accountsetid, 0));
                    select.where.addSubcond(new SqlWheresubcond("logicmm", ">=",
                                startlogicmm,0));
                    // Ascending order puts the earliest period at or after startlogicmm first. The
                    // descending order in the other branch puts the latest first.
                    select.orderAsc("accyear,accmonth".split(","));
                    dm = execSelect(con,select,0,1);
                } else {
                    //取最大的
                    select = new SqlSelect("t_sys_period");
                    select.addSelectcolumn("accyear");
                    select.addSelectcolumn("accmonth");
                    select.addSelectcolumn("begindate");
                    select.addSelectcolumn("enddate");
                    select.where.addSubcond(new SqlWheresubcond("accountsetid", "=",
                                accountsetid, 0));
                    select.where.addSubcond(new SqlWheresubcond("logicmm", ">=",
                                startlogicmm,0));
                    select.orderDesc("accyear,accmonth".split(","));
                    dm = execSelect(con,select,0,1);
                }
                // If no period exists at or after the start month, the reply is the same error a
                // plain query gives.
                if(dm.getRowCount()==0) {
                    resp.addCommand(new StringCommand("-ERROR:没有找到日期所在的会计期，重新输入"));
                    return;
                }
            } else {
                if(islogin) {
                    // In login mode, a matched period is returned with enddate cut down to
                    // operatedate.
                    dm.setItemValue(0,"enddate",operatedate);
                }
            }

            //判断会计期间是否不小于初始化年月
            String accyear = dm.getItemValue(0, "accyear");
            String accmonth = dm.getItemValue(0, "accmonth");
            if (accmonth.length() < 2) {
                accmonth = "0" + accmonth;
            }
            String logicmm = DecimalHelper.add(DecimalHelper.multi(accyear, "100",0), accmonth,0);
            // Rejects a period before the start. For example, with startlogicmm 123407, a period
            // in month 5 of year 1234 gives 123405, which is below the start, so the reply is an
            // error that names startlogicmm.
            if (Integer.valueOf(logicmm).intValue() < Integer.valueOf(startlogicmm).intValue()) {
                resp.addCommand(new StringCommand("-ERROR:日期必须大于初始化年月"+startlogicmm));
                return;
            }

            // The whole dm is returned, although only its first row was checked against the start
            // month.
            DataCommand dcmd = new DataCommand();
            dcmd.setDbmodel(dm);
            resp.addCommand(new StringCommand("+OK"));
            resp.addCommand(dcmd);
        } catch (Exception e) {
            logger.error("error", e);
            resp.addCommand(new StringCommand("-ERROR:" + e.getMessage()));
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e1) {
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException e2) {
                }
            } //关闭连接
        }
    }

    void queryAccmonth(TUserinfo userinfo, ClientRequest req,
                       ServerResponse resp) {
        // Lists every period of accyear for the account set, in ascending accmonth order. An empty
        // result still gets "+OK" with an empty table.
        ParamCommand pcmd = (ParamCommand) req.commandAt(1);
        String accountsetid = pcmd.getValue("accountsetid");
        String accyear = pcmd.getValue("accyear");

        Connection con = null;
        ResultSet rs = null;
        try {
            con = getConnection(); //connect
            SqlSelect select;
            SqlapiIF sql;

            //求出该会计年度的会计期间的日期区间
            select = new SqlSelect("t_sys_period");
            select.addSelectcolumn("accyear");
            select.addSelectcolumn("accmonth");
            select.addSelectcolumn("begindate");
            select.addSelectcolumn("enddate");

            select.where.addSubcond(new SqlWheresubcond("accountsetid", "=",
                    accountsetid, 0));
            select.where.addSubcond(new SqlWheresubcond("accyear", "=",
                    accyear, 0));

            select.orderAsc("accmonth");
            sql = SqlapiFactory.getDefault();
            rs = sql.execSelect(con, select);
            DBTableModel dm = sql.createFromRS(rs);

            rs.close();
            rs = null;

            DataCommand dcmd = new DataCommand();
            dcmd.setDbmodel(dm);
            resp.addCommand(new StringCommand("+OK"));
            resp.addCommand(dcmd);
        } catch (Exception e) {
            logger.error("error", e);
            resp.addCommand(new StringCommand("-ERROR:" + e.getMessage()));
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e1) {
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException e2) {
                }
            } //关闭连接
        }
    }

    void setAccountsetid(TUserinfo userinfo, ClientRequest req,
                         ServerResponse resp) {
        // Makes no database access. It copies accountsetid, operatedate, accyear and accmonth from
        // the first row of the request's DataCommand into the caller's userinfo. It then passes
        // that userinfo to putLoginok again under its existing authstring with the current
        // localip, and always answers "+OK".
        DataCommand dcmd = (DataCommand) req.commandAt(1);
        DBTableModel accsetdm = dcmd.getDbmodel();
        String accountsetid = accsetdm.getItemValue(0, "accountsetid");
        String operatedate = accsetdm.getItemValue(0, "operatedate");
        String accyear = accsetdm.getItemValue(0, "accyear");
        String accmonth = accsetdm.getItemValue(0, "accmonth");

        userinfo.setAccmonth(accmonth);
        userinfo.setAccountsetid(accountsetid);
        userinfo.setAccyear(accyear);
        userinfo.setOperatordate(operatedate);
        String ip = req.getContextvalue("localip");
        TUserManager.putLoginok(userinfo.getAuthstring(), userinfo, ip);

        resp.addCommand(new StringCommand("+OK"));
    }

    /* 判断登录次数及时间 */

    private String getLogindate() {
        // Formats the current time, in the JVM default time zone, as yyyy-MM-dd. This is the same
        // ten-character form that checkLogin cuts errdate down to.
        java.util.Date date = new java.util.Date();
        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat(
                "yyyy-MM-dd");
        return sdf.format(date);
    }

    /**
     * Returns false only when errcnt is exactly "3" and errdate's first ten characters equal
     * today's date. An empty errdate, any other count such as "2" or "4", or an error on another
     * day all return true.
     */
    private boolean checkLogin(String errcnt, String errdate) throws Exception {

        //1:没有错误日期，可以登录
        if (errdate.length() == 0) return true;

        // A non-empty errdate must have at least ten characters, or substring throws. Only the
        // first ten are kept, to match getLogindate.
        errdate = errdate.substring(0, 10);

        //2:错误次数不是3次则可以登录
        if (errcnt.equals("3")) {
            //3:错误次数为3，且错误日期是今天，不能登录
            if (getLogindate().equals(errdate))
                return false;
            else
                return true;
        } else {
            return true;
        }
    }
}
