/*
 * Static date helpers parse and format fixed-pattern date strings, turn two dates into a Chinese
 * "time ago" label, name the weekday of a date and move Calendar day fields. Every helper builds
 * its own formatter or Calendar, so calls share no state. compareTime first picks its unit from
 * the real minute span and from calendar months. It then counts units from the digits of both
 * dates written as yyyyMMddHHmm, subtracting one when the later date's lower digits come before
 * the earlier date's. The day helpers rely on lenient Calendar.set to roll out-of-range days into
 * adjacent months.
 */
package com.lanvador.ticket.util;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {
    /**
     * 按照指定格式化将字符串转化为Date
     * @param strTime "yyyy-MM-dd HH:mm:ss"
     * @return 解析失败时返回当前时间
     */
    public static Date getDate(String strTime){
        // Starts as the current time, which a ParseException leaves in place; only ParseException
        // is caught, and text missing part of the pattern, such as the seconds, fails to parse.
        Date date=new Date(System.currentTimeMillis());
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            date=simpleDateFormat.parse(strTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Output follows the device's locale and time zone, with abbreviated names and no special
     * wording for noon or midnight.
     */
    public static String formatDate(Context context, long time) {
        // 显示日期与时间的格式标志组合
        int flags = android.text.format.DateUtils.FORMAT_SHOW_TIME | android.text.format.DateUtils.FORMAT_SHOW_DATE
                | android.text.format.DateUtils.FORMAT_ABBREV_ALL | android.text.format.DateUtils.FORMAT_CAP_AMPM
                | android.text.format.DateUtils.FORMAT_NO_NOON | android.text.format.DateUtils.FORMAT_NO_MIDNIGHT;
        return android.text.format.DateUtils.formatDateTime(context, time, flags);
    }
    /**
     * Uses the default time zone; for example 1 January 2015 gives 20150101.
     */
    public static String getStringToday() {
        Date currentTime = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
        String dateString = formatter.format(currentTime);
        return dateString;
    }

    /**
     * Same day as a dashed date, for example 2015-01-01.
     */
    public static String getStringDate() {
        Date currentTime = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        String dateString = formatter.format(currentTime);
        return dateString;
    }
    /**
     * Down to seconds, for example 12:30:00 on that day gives 20150101123000.
     */
    public static String getStringNow() {
        Date currentTime = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        String dateString = formatter.format(currentTime);
        return dateString;
    }

    /**
     * 获取时间差时刻类型
     *
     * @param d1
     *            较晚的时间
     * @param d2
     *            较早的时间
     * @return
     */
    public static String compareTime(Date d1, Date d2) {
        //精确到分
        SimpleDateFormat sf = new SimpleDateFormat("yyyyMMddHHmm");

        // Both dates become yyyyMMddHHmm, e.g. 201501011230.
        String str1 = sf.format(d1);
        String str2 = sf.format(d2);

        int tyear = Integer.parseInt(str1.substring(0, 4));

        int eyear = Integer.parseInt(str2.substring(0, 4));

        int tmonth = Integer.parseInt(str1.substring(4, 6));

        int emonth = Integer.parseInt(str2.substring(4, 6));

        int tday = Integer.parseInt(str1.substring(6, 8));

        int eday = Integer.parseInt(str2.substring(6, 8));

        int thour = Integer.parseInt(str1.substring(8, 10));

        int ehour = Integer.parseInt(str2.substring(8, 10));

        int tminute = Integer.parseInt(str1.substring(10, 12));

        int ominute = Integer.parseInt(str2.substring(10, 12));

        Calendar c = Calendar.getInstance();
        c.setTime(d2);
        // Days in d2's month, added below when the day of month wraps from d2's month into d1's.
        int edays = c.getActualMaximum(Calendar.DAY_OF_MONTH);

        long t1 = Long.parseLong(str1);
        long t2 = Long.parseLong(str2);
        // The real span in whole minutes, and the whole calendar months (one less when d1's
        // ddHHmm comes before d2's), pick minutes, hours or days; months and years follow from
        // the digit count of the difference, and a longer one returns null.
        String timeString = ""+(t1-t2);
        long minutes = d1.getTime() / 60000 - d2.getTime() / 60000;
        long months = (tyear - eyear) * 12 + tmonth - emonth - (t1 % 1000000 < t2 % 1000000 ? 1 : 0);
        if (minutes < 60) {
            // Under an hour, tminute >= ominute only when both fall in the same hour, so the digit
            // difference equals the minutes: 12:30 after 12:15 gives 15, while 12:30 after 11:45
            // wraps to 30 + 60 - 45 = 45.
            if (tminute >= ominute) {
                return timeString + "分钟前";
            }
            // The minutes wrapped past the hour, so 60 is added.
            return (tminute + 60 - ominute) + "分钟前";
        }
        else if (minutes < 24 * 60) {

            // A later hour means the same calendar day, for example 15:10 after 12:20 gives 15 -
            // 12 - 1 = 2; otherwise midnight was crossed, for example 02:30 after 22:15 gives 2 +
            // 24 - 22 = 4.
            if (thour > ehour) {
                if (tminute >= ominute) {
                    return (thour - ehour) + "小时前";
                }
                return (thour - ehour - 1) + "小时前";

            } else {
                if (tminute >= ominute) {
                    return (thour + 24 - ehour) + "小时前";
                }
                return (thour + 24 - ehour - 1) + "小时前";

            }
        } else if (months == 0) {
            // t1 % 10000 is HHmm. For example 10 Jan 08:00 after 5 Jan 09:00 gives 10 - 5 - 1 = 4
            // days, and 3 Feb 10:00 after 28 Jan 09:00 gives 3 + 31 - 28 = 6 days.
            if (tday > eday) {

                if (t1 % 10000 >= t2 % 10000) {
                    return (tday - eday) + "天前";

                }
                return (tday - eday - 1) + "天前";

            } else {

                if (t1 % 10000 >= t2 % 10000) {
                    // The day of month wrapped, so the days of d2's month are added.
                    return (tday + edays - eday) + "天前";

                }

                return (tday + edays - eday - 1) + "天前";

            }
        } else if (timeString.length() <= 8) {
            // t1 % 1000000 is ddHHmm. For example 5 Mar 2015 10:00 after 20 Jan 2015 09:00 differs
            // by 1850100 and gives 3 - 1 - 1 = 1; 10 Feb 2015 after 5 Nov 2014 differs by 91050000
            // and wraps to 2 + 12 - 11 = 3.
            if (tmonth > emonth) {
                if (t1 % 1000000 >= t2 % 1000000) {

                    return (tmonth - emonth) + "月前";

                }
                return (tmonth - emonth - 1) + "月前";

            } else {

                if (t1 % 1000000 >= t2 % 1000000) {
                    return (tmonth + 12 - emonth) + "月前";

                }
                return (tmonth + 12 - emonth - 1) + "月前";

            }
        } else if (timeString.length() <= 10) {
            // Dividing by 100000000 drops the MMddHHmm digits, for example 1 Jan 2017 after 1 Jun
            // 2015 differs by 195000000 and gives 1.
            if (tyear > eyear) {

                // Whole years: one less when d1's MMddHHmm comes before d2's.
                return (t1 - t2) / 100000000 + "年前";
            }

        }
        // Reached when no branch above returns, such as a digit difference longer than ten digits,
        // so callers must handle null.
        return null;
    }

    /**
     * 当设置日期的时候才能用到该方法,根据提供的年、月、日计算是星期几
     * @param year 年
     * @param month 月
     * @param day 日
     * @return 返回星期
     */
    public static String caculateWeekDay(int year,int month,int day){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Calendar c = Calendar.getInstance();//获得一个日历的实例
        try {
            // month is 1-based and not zero-padded, for example (2015, 1, 5) parses as 2015-1-5;
            // if parsing fails, c keeps the current date and that day's weekday is returned.
            c.setTime(sdf.parse(year+"-"+month+"-"+day));
        } catch (ParseException e) {
            e.printStackTrace();
        }//初始日期
        String dayOfWeek = null;
        // Maps Monday to 1 and Sunday to 7.
        int weekIndex = c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? 7 : c.get(Calendar.DAY_OF_WEEK) - 1;
        //这里返回的1-7不一样
        switch (weekIndex){
            case 1:
                dayOfWeek = "一";
                break;
            case 2:
                dayOfWeek = "二";
                break;
            case 3:
                dayOfWeek = "三";
                break;
            case 4:
                dayOfWeek = "四";
                break;
            case 5:
                dayOfWeek = "五";
                break;
            case 6:
                dayOfWeek = "六";
                break;
            case 7:
                dayOfWeek = "日";
                break;
            default:
        }
        return  "星期" + dayOfWeek;
    }
    /**
     * 将不满10的加0
     * @param date
     * @return
     */
    public static String dateConvert(int date){
        // For example 5 gives "05" and 12 gives "12".
        if (date<10)
            return "0"+date;
        else
            return date+"";
    }
    public static Calendar setCalendar(int year, int month, int date){
        Calendar cl = Calendar.getInstance();
        // Calendar months are 0-based, so month 1 means January; the time of day stays at the
        // current time.
        cl.set(year, month-1, date);
        return cl;
    }
    /**
     * 获得传入日历的前一天
     * @param cl
     * @return
     */
    public static Calendar getBeforeDay(Calendar cl){
        int day = cl.get(Calendar.DAY_OF_MONTH);
        // Changes and returns the Calendar passed in; the lenient default Calendar turns day 0
        // into the last day of the previous month.
        cl.set(Calendar.DAY_OF_MONTH, day-1);
        return cl;
    }
    /**
     * 获得传入日历的后一天
     * @param cl
     * @return
     */
    public static Calendar getAfterDay(Calendar cl){

        int day = cl.get(Calendar.DAY_OF_MONTH);
        // Likewise changes cl itself; a day past the month's end rolls into the next month.
        cl.set(Calendar.DAY_OF_MONTH, day+1);
        return cl;
    }
    /**
     * 以传入日历的日为基准,在当前月份上往后推四天
     * @param cl
     * @return
     */
    public static Calendar getAfter3Day(Calendar cl){

        int day = cl.get(Calendar.DAY_OF_MONTH);
        // Only the day of month is kept from cl, while month and year come from today: with cl on
        // day 30 in April, day 34 rolls to 4 May.
        cl = Calendar.getInstance();
        cl.set(Calendar.DAY_OF_MONTH, day+4);
        return cl;
    }
    /**
     * 获得当前日期的后三天
     * @return
     */
    public static Calendar getAfterToday3Day(){
        // Both calendars read the current time; caltoday supplies only the day of month, and day +
        // 3 may roll into the next month.
        Calendar caltoday = Calendar.getInstance(Locale.CHINA);
        int day = caltoday.get(Calendar.DAY_OF_MONTH);
        Calendar cl = Calendar.getInstance();
        cl.set(Calendar.DAY_OF_MONTH, day+3);
        return cl;
    }
    /**
     * 传入一个hh:mm格式的字符串,转化为'hhmm'格式的整型
     * @param str
     * @return
     */
    public static int timeStringToInt(String str){
        // Expects the colon at index 2, for example "08:30" becomes "0830" and then 830; a string
        // shorter than five characters throws StringIndexOutOfBoundsException.
        String string = str.substring(0,2)+str.substring(3,5);
        return Integer.parseInt(string);
    }
}
