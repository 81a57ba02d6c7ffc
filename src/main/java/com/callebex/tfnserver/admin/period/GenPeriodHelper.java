/*
 * Builds in-memory table models for an accounting year: a one-row master model describing the
 * year, and a detail model with one row per accounting period. The master model's masterid value
 * is what callers pass into genPeriodDbmodel so that detail rows point back to the master. Period
 * boundaries are computed through CalendarHelper, with each period's end date derived from the
 * start of the following period.
 */
package com.callebex.tfnserver.admin.period;

import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.utils.DecimalHelper;
import com.callebex.tfn.common.CalendarHelper;

import java.util.Calendar;
import java.util.Vector;

/**
 * 生成期帐年总表及明细dbmodel
 * */
public class GenPeriodHelper {

	/**
	 * 生成单个期帐年的总表dbmodel
	 * 
	 * @param accyear
	 *            期帐年
	 * @param cnt
	 *            期间数
	 * @return
	 */
	public static DBTableModel genPeriodYearDbmodel(int accyear, int cnt, String iscommonperiod, String accountsetid) {
		// Only descriptive columns are set here. masterid is left empty, although it is declared
		// as the primary key with a sequence name.
		DBTableModel mdm = createMasterDbmodel();
		mdm.appendRow();
		mdm.setItemValue(0, "iscommon", iscommonperiod);
		mdm.setItemValue(0, "accyear", accyear + "");
		mdm.setItemValue(0, "monthcnt", cnt + "");
		mdm.setItemValue(0, "accountsetid", accountsetid);
		return mdm;

	}

	/**
	 * 生成单个期帐年的明细dbmodel
	 * 
	 * @param accyear
	 *            期帐年
	 * @param date
	 *            期初日[比如1，20]
	 * @return
	 */
	public static DBTableModel genPeriodDbmodel(int accyear, int date, String iscommonperiod, int cnt, String masterid,
			String accountsetid) {
		DBTableModel ddm = createDetailDbmodel();
		Calendar calendar = null;// 初始化时间月份参照值
		Calendar ytdcalendar = null;// 年份结束日参照值

		Calendar endcalendar = null;// 赋值参照值
		String begindate = "";// 赋值参照值
		String enddate = "";// 赋值参照值
		int accmonth = 1;
		// A cnt of 0 returns an empty model. Row i is always the row just appended, because the
		// model starts empty.
		for (int i = 0; i < cnt; i++) {
			// The first period starts on 1 January when iscommonperiod is "1", and otherwise on
			// the given day of January. ytdcalendar always starts on 1 January and later fixes the
			// year's final end date.
			if (calendar == null) {
				if (iscommonperiod.equals("1")) {
					calendar = CalendarHelper.getCalendar(accyear, accmonth, 1);
					ytdcalendar = CalendarHelper.getCalendar(accyear, accmonth, 1);
				} else {
					calendar = CalendarHelper.getCalendar(accyear, accmonth, date);
					ytdcalendar = CalendarHelper.getCalendar(accyear, accmonth, 1);
				}
			} else {
				// accmonth is tested before its increment, so with cnt 13 this branch runs only at
				// i 12, when accmonth is 13.
				if ((cnt == 13) && (accmonth == 13)) {
					calendar = CalendarHelper.get13EndCalendar(calendar, date);
				} else {
					calendar = CalendarHelper.getMonthCalendar(calendar, date);
				}
			}
			// 获得期初日
			begindate = CalendarHelper.calendar2Stringdate(calendar);
			ddm.appendRow();
			ddm.setItemValue(i, "masterid", masterid);// 总表主键值
			ddm.setItemValue(i, "accyear", accyear + "");
			ddm.setItemValue(i, "accmonth", accmonth + "");
			ddm.setItemValue(i, "begindate", begindate + " 00:00:00");
			// logicmm = accyear × 100 + accmonth, e.g. year 2024, period 3 gives 202403.
			ddm.setItemValue(i, "logicmm",
					DecimalHelper.add((DecimalHelper.multi(String.valueOf(accyear), "100", 0)), String.valueOf(accmonth), 0));
			ddm.setItemValue(i, "accountsetid", accountsetid);
			accmonth++;
			// 获得上一期的期末
			if (i != 0) {
				endcalendar = CalendarHelper.getLastendCalendar(calendar);
				enddate = CalendarHelper.calendar2Stringdate(endcalendar);
				ddm.setItemValue(i - 1, "enddate", enddate + " 23:59:59");
			}

			// 特别结束那一行计算
			if (i + 1 == cnt) {
				endcalendar = CalendarHelper.getEndCalendar(ytdcalendar);
				enddate = CalendarHelper.calendar2Stringdate(endcalendar);
				ddm.setItemValue(i, "enddate", enddate + " 23:59:59");

			}

		}
		return ddm;

	}

	static DBTableModel createMasterDbmodel() {
		Vector<DBColumnDisplayInfo> cols = new Vector<DBColumnDisplayInfo>();
		DBColumnDisplayInfo info = null;
		info = new DBColumnDisplayInfo("masterid", "number");
		info.setIspk(true);
		info.setSeqname("t_sys_period_grp_seq");
		cols.add(info);

		info = new DBColumnDisplayInfo("iscommon", "number");
		info.setEditcomptype("checkbox");
		cols.add(info);

		info = new DBColumnDisplayInfo("accyear", "number");
		cols.add(info);

		info = new DBColumnDisplayInfo("monthcnt", "number");
		cols.add(info);

		info = new DBColumnDisplayInfo("accountsetid", "number");
		cols.add(info);

		return new DBTableModel(cols);
	}

	static DBTableModel createDetailDbmodel() {
		Vector<DBColumnDisplayInfo> cols = new Vector<DBColumnDisplayInfo>();
		DBColumnDisplayInfo info = null;
		info = new DBColumnDisplayInfo("periodid", "number");
		info.setIspk(true);
		info.setSeqname("t_sys_period_seq");
		cols.add(info);

		info = new DBColumnDisplayInfo("accyear", "number");
		cols.add(info);

		info = new DBColumnDisplayInfo("accmonth", "number");
		cols.add(info);

		info = new DBColumnDisplayInfo("begindate", "date");
		cols.add(info);

		info = new DBColumnDisplayInfo("enddate", "date");
		cols.add(info);

		info = new DBColumnDisplayInfo("logicmm", "number");
		cols.add(info);

		// This column links each detail row to the master row's masterid.
		info = new DBColumnDisplayInfo("masterid", "number");
		cols.add(info);

		info = new DBColumnDisplayInfo("accountsetid", "number");
		cols.add(info);

		return new DBTableModel(cols);
	}

}
