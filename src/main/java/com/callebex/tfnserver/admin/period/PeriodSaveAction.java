/*
 * Saves a client's edits to the period years and periods of an account set, then carries the
 * edited period dates forward into every later accounting year. process takes the year model, the
 * period model and the account set id from request commands 1 to 3. It refuses the save when any
 * account balance exists at or after the first edited period. Otherwise it saves both models and
 * rewrites the stored periods of each later year from the edited dates. It replies with "+OK" and
 * both save results, and commits at the end or rolls back, reports and rethrows on failure.
 */
package com.callebex.tfnserver.admin.period;

import com.callebex.np.auth.TUserinfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ResultCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.utils.DecimalHelper;
import com.callebex.sqlserver.sqlapi.SqlSelect;
import com.callebex.sqlserver.sqlapi.SqlWheresubcond;
import com.callebex.sqlserver.sqlhelper.SqlExecHelper;
import com.callebex.tfn.common.CalendarHelper;
import com.callebex.tpexp.tpclient.actionsetup.ServerEvent;
import com.callebex.tpexp.tpserver.transcation.ServerAction;

import java.sql.Connection;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.apache.log4j.Category;

/**
 * 修改后期间表的保存功能 1.判断修改的期间及后续期间在科目余额表中是否存在记录 2.期间表的保存 1)年表的保存 2)期间表的保存 3)按修改的期间更新后续年度的期间
 * 
 * 
 */
public class PeriodSaveAction extends ServerAction {

	private static final String action_name = "系统.会计期间确认保存";
	Category logger = Category.getInstance(getClass());

	// 构造函数
	public PeriodSaveAction() {
		super(action_name);
	}

	// Action函数
	public int process(Connection con, TUserinfo userinfo, ClientRequest req,
			ServerResponse resp, String tablename, ServerEvent svrevent)
			throws Exception {

		// 获取参数，检查判断
		// 接收终端传递过来的数据
		DataCommand yearCmd = (DataCommand) req.commandAt(1);
		DataCommand monthCmd = (DataCommand) req.commandAt(2);
		// 获取会计年和期间dbmodel
		DBTableModel yearDm = yearCmd.getDbmodel();
		DBTableModel monthDm = monthCmd.getDbmodel();
		String accountsetid = ((StringCommand) req.commandAt(3)).getString();

		// The balance check runs first, so a refused save writes nothing; it also sorts monthDm by
		// accmonth, which onSaveMonthPeriod relies on to pair rows by position.
		try {
			// 检查要修改的期间及后续期间是否存在科目余额
			onBeforesaveCheck(con, monthDm);
			ResultCommand yearResult = onSavePeriodYear(con, yearDm);
			ResultCommand monthResult = onSavePeriodMonth(con, monthDm);

			onSavePeriod(con, monthDm, accountsetid);

			resp.addCommand(new StringCommand("+OK"));
			resp.addCommand(yearResult);
			resp.addCommand(monthResult);
			con.commit();
			return 0;
		} catch (Exception e) {
			con.rollback();
			logger.error(e);
			// 向客户端传输异常信息
			resp.addCommand(new StringCommand(e.getMessage()));
			throw e;
		}

	}// end method

	/**
	 * 保存会计年期间表
	 * 
	 * @param con
	 * @param yearDm
	 * @throws Exception
	 */
	private ResultCommand onSavePeriodYear(Connection con, DBTableModel yearDm)
			throws Exception {

		// The returned save result is sent back to the client by process.
		return SqlExecHelper.doSave(con, yearDm,
				"t_sys_period_grp", "t_sys_period_grp");

	}

	/**
	 * 保存修改的期间信息
	 * 
	 * @param con
	 * @param monthDm
	 * @throws Exception
	 */
	private ResultCommand onSavePeriodMonth(Connection con, DBTableModel monthDm)
			throws Exception {

		return SqlExecHelper.doSave(con, monthDm, "t_sys_period",
				"t_sys_period");

	}

	// 按修改后的期间更新后续各年的期间
	private void onSavePeriod(Connection con, DBTableModel monthDm, String accountsetid)
			throws Exception {
        // Only row 0's accyear is used, so all edited rows are taken as one accounting year.
        if(monthDm==null||monthDm.getRowCount()==0) return;
		String accyear = monthDm.getItemValue(0, "accyear");// 1.获取选中年份
		DBTableModel yeardm = getYearDbmodel(con, accyear, accountsetid); // 2.从accyear查询后面年
		if(yeardm==null||yeardm.getRowCount()==0) return;
		GregorianCalendar gcalendar = new GregorianCalendar();
		for (int k = 0; k < yeardm.getRowCount(); k++) {

			String year = yeardm.getItemValue(k, "accyear");
			// 3.判断是否为闰年
			boolean isleap = gcalendar.isLeapYear(Integer.parseInt(year));
			// 4.获取每年的id
			String masterid = yeardm.getItemValue(k, "masterid");

			// The year offset is the later year less the edited one, whatever the row order or gaps.
			onSaveMonthPeriod(con, masterid, monthDm, Integer.parseInt(year) - Integer.parseInt(accyear), isleap);
		}

	}

	/**
	 * 查询账套中accyear之后的会计年
	 * 
	 * @param con
	 * @param accyear
	 * @return
	 * @throws Exception
	 */
	private DBTableModel getYearDbmodel(Connection con, String accyear, String accountsetid)
			throws Exception {

		// Later years come back unordered, which is fine because onSavePeriod computes each offset
		// from the row's own year.
		SqlSelect select = new SqlSelect("t_sys_period_grp");
		select.addSelectcolumn("*");
		select.where.addSubcond(new SqlWheresubcond("accountsetid", "=",
				       accountsetid, 0));
		select.where.addSubcond(new SqlWheresubcond("accyear", ">", accyear,
				0));
		return SqlExecHelper.doSelect(con, select);

	}

	// 2.更新期间
	private void onSaveMonthPeriod(Connection con, String masterid,
			 DBTableModel monthDm,int cnt,boolean isleap) throws Exception {
        
		if (masterid == null || masterid.length() == 0)
			return;
		// 查询修改前数据
		DBTableModel monthdm = getMonthDbmodel(con, masterid);
		// periodid is marked on the loaded model as the key, with sequence t_sys_period_seq,
		// before the rows are saved back through doSave.
		DBColumnDisplayInfo col = monthdm.getDBColumnDisplayInfo("periodid");
		col.setIspk(true);
		col.setSeqname("t_sys_period_seq");
		String begindate = "";
		String enddate = "";
		
		Calendar calendar = null;
		// Rows are paired by position: stored rows are ordered by accmonth and monthDm has been
		// sorted the same way, so the edited model needs at least as many rows as the stored year.
		// For an edited year of 2020 and a later year of 2023, cnt is 3, and each date is moved
		// forward by that many years through CalendarHelper.
		for (int k = 0; k < monthdm.getRowCount(); k++) {
             begindate = monthDm.getItemValue(k, "begindate");
             enddate = monthDm.getItemValue(k, "enddate");
            
             calendar = CalendarHelper.stringdate2Calendar(begindate);
             calendar = CalendarHelper.getNextyearCalendar(calendar,cnt);
             begindate = CalendarHelper.calendar2Stringdate(calendar);
             monthdm.setItemValue(k,"begindate",begindate +" 00:00:00");
             
             calendar = CalendarHelper.stringdate2Calendar(enddate);
             calendar = CalendarHelper.getNextyearCalendar(calendar,cnt);
             enddate = CalendarHelper.calendar2Stringdate(calendar);
             monthdm.setItemValue(k,"enddate",enddate +" 23:59:59");
             
            //判断是否为闰年2.29日，如果是将后台自动生成的3.1日更改为2.29
            if(isleap&&k==2&&begindate.endsWith("03-01")){
            	// The year is taken from the first four characters of the shifted end date, so an
            	// end date of "2024-03-31" on row 2 sets row 1 to end at "2024-02-29 23:59:59".
            	String year = enddate.substring(0,4);
            	String lastenddate = year+"-02-29";
            	monthdm.setItemValue(k-1,"enddate",lastenddate +" 23:59:59");
            }
             
		}

		// The save happens once, after all rows are adjusted, so the leap-year change to row k-1
		// is included in it.
		SqlExecHelper.doSave(con, monthdm, "t_sys_period", null);

	}

	private DBTableModel getMonthDbmodel(Connection con, String masterid)
			throws Exception {

		SqlSelect select = new SqlSelect("t_sys_period");
		select.addSelectcolumn("*");
		select.where.addSubcond(new SqlWheresubcond("masterid", "=", masterid,
				0));
		// This accmonth ordering is what the positional pairing in onSaveMonthPeriod depends on.
		select.orderAsc("accmonth");
		return SqlExecHelper.doSelect(con, select);

	}

	/**
	 * Throws, naming the year and period, when balance rows exist for exactly the year, month and
	 * account set of the given row.
	 */
	private void onCheckPeriod(Connection con, DBTableModel dm, int row)
			throws Exception {

		String accyear = dm.getItemValue(row, "accyear");
		String accmonth = dm.getItemValue(row, "accmonth");
		String accountsetid = dm.getItemValue(row, "accountsetid");
		SqlSelect select = new SqlSelect("t_gl_accountbalance");
		select.addSelectcolumn("seqid");
		select.where.addSubcond(new SqlWheresubcond("accyear", "=", accyear,
				0));
		select.where.addSubcond(new SqlWheresubcond("accmonth", "=", accmonth,
				0));
		select.where.addSubcond(new SqlWheresubcond("accountsetid", "=", accountsetid,
				0));
		DBTableModel dbmodel = SqlExecHelper.doSelect(con, select);
		if (dbmodel != null && dbmodel.getRowCount() > 0) {
			throw new Exception("会计期间：" + accyear + "年第" + accmonth
					+ "期 已经存在科目余额，不允许修改会计期间！");
		}

	}

	/**
	 * 根据期间判断修改之后的月份中的余额表不存在发生额，避免出现错误
	 * 
	 * @param con
	 * @param monthDm
	 * @throws Exception
	 */
	private void onBeforesaveCheck(Connection con, DBTableModel monthDm) throws Exception {

		if(monthDm==null||monthDm.getRowCount()==0) return;
		
		// After sorting, row 0 holds the earliest edited period, and its year and month set the
		// lower bound of the check.
		monthDm.sort("accmonth:asc");
		
		String accyear = monthDm.getItemValue(0, "accyear");
		String accmonth = monthDm.getItemValue(0, "accmonth");
		String accountsetid = monthDm.getItemValue(0, "accountsetid");
		
		// Year and month are folded into one number so they compare together: year 2021, month 5
		// gives 202105, so balances in 2021-12 (202112) or 2022-01 (202201) both block the save.
		String logicmm = DecimalHelper.add(DecimalHelper.multi(accyear, "100", 0),accmonth,0);
		
		SqlSelect select = new SqlSelect("t_gl_accountbalance");
		select.addSelectcolumn("*");
		select.where("accountsetid",accountsetid);
		select.where.addSubcond(new SqlWheresubcond("accyear*100+accmonth", ">=", logicmm,
				0));
		DBTableModel dm = SqlExecHelper.doSelect(con, select);
		if(dm!=null&&dm.getRowCount()>0){
			throw new Exception("待保存期间或后续期间存在科目余额记录，不能修改！");
		}

		
	}

}
