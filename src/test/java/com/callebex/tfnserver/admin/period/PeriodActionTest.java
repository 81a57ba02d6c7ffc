package com.callebex.tfnserver.admin.period;

import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.npserver.server.ServerTestSupport;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PeriodActionTest extends ServerTestSupport {
    static String[] COLS = {"startyear", "startdate", "iscommonperiod", "isthirteenperiod", "startmonth"};

    /** Keeps the generated keys (some 400 periods) inside this id range. */
    @BeforeAll
    static void sequences() throws Exception {
        sql("alter sequence t_sys_period_seq restart with 3500", "alter sequence t_sys_period_grp_seq restart with 3500",
                "alter sequence pub_formoney_seq restart with 3500");
    }

    static ServerResponse init(String accountsetid, String... values) {
        return send(session("1", "1", accountsetid), "系统.会计期间初始化", data(model(COLS, values)), params("accountsetid", accountsetid));
    }

    static String dates(DBTableModel dm, int row) {
        return dm.getItemValue(row, "begindate") + "~" + dm.getItemValue(row, "enddate");
    }

    static String period(String accountsetid, String year, String month) throws Exception {
        return dates(query("select begindate, enddate from t_sys_period where accountsetid = " + accountsetid + " and accyear = " + year
                + " and accmonth = " + month), 0);
    }

    @Test
    void initGeneratesTenYearsOfPeriodsAndRefusesASecondRun() throws Exception {
        sql("insert into t_sys_accountset (accountsetid, usestatus) values (3301, 0), (3302, 0)",
                "insert into t_sys_param (paramid, accountsetid, paramcode, paramvalue) values (3301, 3301, 'GL.01', ''), (3302, 3301, 'GL.02', '')");
        ServerResponse resp = init("3301", "2023", "1", "1", "12", "3");
        assertOk(resp);
        assertEquals(10, dataAt(resp, 1).getRowCount());
        assertEquals("2032", dataAt(resp, 1).getItemValue(9, "accyear"));
        DBTableModel months = dataAt(resp, 2);
        assertEquals(12, months.getRowCount());
        assertEquals("2023-02-01 00:00:00~2023-02-28 23:59:59", dates(months, 1));
        assertEquals("2023-12-01 00:00:00~2023-12-31 23:59:59", dates(months, 11));
        assertEquals("2023,3", query("select listagg(paramvalue, ',') within group (order by paramcode) from t_sys_param where accountsetid = 3301").getItemValue(0, 0));
        DBTableModel fm = query("select f.symbol, f.fmflag from pub_formoney f join t_sys_accountset a on a.fmid = f.fmid where a.accountsetid = 3301");
        assertEquals("RMB0", fm.getItemValue(0, 0) + fm.getItemValue(0, 1));
        assertEquals("账套已经启用！", status(init("3301", "2023", "1", "1", "12", "3")));

        assertOk(init("3302", "2024", "20", "0", "13", "1"));
        assertEquals("2024-01-20 00:00:00~2024-02-19 23:59:59", period("3302", "2024", "1"));
        assertEquals("2024-12-20 00:00:00~2024-12-30 23:59:59", period("3302", "2024", "12"));
        assertEquals("2024-12-31 00:00:00~2024-12-31 23:59:59", period("3302", "2024", "13"));
        assertEquals(130, query("select * from t_sys_period where accountsetid = 3302").getRowCount());
    }

    @Test
    void saveShiftsTheLaterYearsAndIsRefusedOnceBalancesExist() throws Exception {
        sql("insert into t_sys_accountset (accountsetid, usestatus) values (3303, 0)");
        ServerResponse resp = init("3303", "2023", "1", "1", "12", "1");
        DBTableModel years = dataAt(resp, 1);
        DBTableModel months = dataAt(resp, 2);
        months.getDBColumnDisplayInfo("periodid").setIspk(true);
        months.sort("accmonth:asc");
        months.setItemValue(10, "enddate", "2023-11-25 23:59:59");
        months.setItemValue(11, "begindate", "2023-11-26 00:00:00");
        sql("delete from t_sys_period_grp where accountsetid = 3303 and accyear = 2025");
        String auth = session("1", "1", "3303");
        assertOk(send(auth, "系统.会计期间确认保存", data(years), data(months), new StringCommand("3303")));
        assertEquals("2023-11-26 00:00:00~2023-12-31 23:59:59", period("3303", "2023", "12"));
        assertEquals("2024-11-26 00:00:00~2024-12-31 23:59:59", period("3303", "2024", "12"));
        assertEquals("2024-02-01 00:00:00~2024-02-29 23:59:59", period("3303", "2024", "2"));
        assertEquals("2026-11-26 00:00:00~2026-12-31 23:59:59", period("3303", "2026", "12"));
        assertEquals("2032-11-01 00:00:00~2032-11-25 23:59:59", period("3303", "2032", "11"));

        sql("insert into t_gl_accountbalance (seqid, accyear, accmonth, accountsetid) values (3303, 2023, 12, 3303)");
        months.setItemValue(11, "begindate", "2023-11-27 00:00:00");
        assertEquals("待保存期间或后续期间存在科目余额记录，不能修改！", status(send(auth, "系统.会计期间确认保存", data(years), data(months), new StringCommand("3303"))));
        assertEquals("2023-11-26 00:00:00~2023-12-31 23:59:59", period("3303", "2023", "12"));
    }
}
