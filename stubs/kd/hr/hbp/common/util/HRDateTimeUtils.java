/*
 * Stand-in for the HR base platform's date utilities; days are local calendar days.
 */
package kd.hr.hbp.common.util;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

public class HRDateTimeUtils {
    public static Date getSysMaxDate() {
        return toDate(LocalDate.of(2999, 12, 31));
    }

    public static Date addDays(int days, Date date) {
        return toDate(toLocalDate(date).plusDays(days));
    }

    /** Today, at the start of the day. */
    public static Date getNowDate() {
        return toDate(LocalDate.now());
    }

    /** Whether the first date's day comes after the second's. */
    public static boolean dayAfter(Date date, Date other) {
        return toLocalDate(date).isAfter(toLocalDate(other));
    }

    private static Date toDate(LocalDate day) {
        return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    private static LocalDate toLocalDate(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
