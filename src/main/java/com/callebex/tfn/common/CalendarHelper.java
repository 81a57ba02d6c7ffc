/*
 * Derives accounting-period boundary dates from Calendar values and converts them to and from
 * yyyy-MM-dd text. Start dates go through getCalendar, which clamps the day to the month's length,
 * while end dates step one day back from the next start.
 */
package com.callebex.tfn.common;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * 会计期间的日期计算；月份从1起，日期文本为 yyyy-MM-dd。每个方法都返回新的日历，不改变参数
 */
public class CalendarHelper {

    /**
     * year年month月day日；day超过该月天数时取月末
     */
    public static Calendar getCalendar(int year, int month, int day) {
        // Starting on day 1 lets getActualMaximum measure the target month before the day is set,
        // so (2023, 2, 31) becomes 2023-02-28 instead of rolling into March. A month of 13 rolls
        // into January of the next year, since the calendar is lenient by default.
        Calendar c = new GregorianCalendar(year, month - 1, 1);
        c.set(Calendar.DAY_OF_MONTH, Math.min(day, c.getActualMaximum(Calendar.DAY_OF_MONTH)));
        return c;
    }

    /**
     * 下一期的期初：下个月的day日
     */
    public static Calendar getMonthCalendar(Calendar calendar, int day) {
        // Calendar.MONTH is zero-based, so adding 2 gives the one-based next month; December
        // yields 13, which getCalendar turns into January of the next year.
        return getCalendar(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 2, day);
    }

    /**
     * 第13期(调整期)的期初：上一期所在月的月末
     */
    public static Calendar get13EndCalendar(Calendar calendar, int day) {
        // The day argument is not used; 31 is clamped to the month's last day, so a calendar in
        // April gives April 30.
        return getCalendar(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, 31);
    }

    /**
     * 上一期的期末：期初的前一天
     */
    public static Calendar getLastendCalendar(Calendar calendar) {
        Calendar c = (Calendar) calendar.clone();
        // For example, a period starting 2024-03-01 gives a previous end of 2024-02-29.
        c.add(Calendar.DATE, -1);
        return c;
    }

    /**
     * 会计年的年末：年初起一年的前一天
     */
    public static Calendar getEndCalendar(Calendar calendar) {
        Calendar c = getNextyearCalendar(calendar, 1);
        c.add(Calendar.DATE, -1);
        return c;
    }

    /**
     * years年之后的同一天(2月29日在平年为2月28日)
     */
    public static Calendar getNextyearCalendar(Calendar calendar, int years) {
        Calendar c = (Calendar) calendar.clone();
        c.add(Calendar.YEAR, years);
        return c;
    }

    public static String calendar2Stringdate(Calendar calendar) {
        return new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
    }

    /**
     * 取日期文本的前10位 yyyy-MM-dd，时间部分不计
     */
    public static Calendar stringdate2Calendar(String date) throws Exception {
        Calendar c = new GregorianCalendar();
        // A date shorter than 10 characters makes substring throw before any parsing.
        c.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(date.substring(0, 10)));
        return c;
    }
}
