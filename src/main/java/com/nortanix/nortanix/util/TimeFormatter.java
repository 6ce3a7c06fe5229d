/*
 * Turns epoch milliseconds, durations and fractional hours into display strings. Dates go through
 * the SimpleDateFormat patterns held by DateFormatStyle, and formatDate picks month-first or
 * day-first order from the locale check.
 */
package com.nortanix.nortanix.util;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class TimeFormatter {

    public enum DateFormatStyle {
        /**
         * HH gives a 24-hour clock, while hh together with a gives a 12-hour clock with an AM/PM
         * marker.
         */
        FULL_TIME("dd/MM/yyyy - HH:mm"), FULL_TIME_AM_PM_US("MM/dd/yyyy - hh:mm a"),
        DATE_SHORT_YEAR_US("MM/dd/yy"), DATE_SHORT_YEAR("dd/MM/yy"), DATE_SHORT("dd/MM"), DATE_SHORT_US("MM/dd"), DATE_BACKUP_FILE("dd");

        public String pattern;

        DateFormatStyle(String pattern) {
            this.pattern = pattern;
        }
    }

    public static String formatDate(long time) {
        final DateFormatStyle style;
        if (LocaleHelper.isUsLocale()) {
            style = DateFormatStyle.DATE_SHORT_US;
        } else {
            style = DateFormatStyle.DATE_SHORT;
        }
        return formatDateWithStyle(time, style);
    }

    /**
     * Formats milliseconds into hh:mm:ss
     * @param milliseconds duration in milliseconds
     * @return String hh:mm:ss
     */
    public static String formatDuration(long milliseconds) {
        // Each field subtracts the whole larger units: 3,725,000 ms gives 1 hour, 62 - 60 = 2
        // minutes and 3725 - 3720 = 5 seconds, so "01:02:05". Hours of 100 or more print all their
        // digits.
        return String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(milliseconds),
                TimeUnit.MILLISECONDS.toMinutes(milliseconds) -
                        TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(milliseconds)),
                TimeUnit.MILLISECONDS.toSeconds(milliseconds) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliseconds)));
    }

    public static String formatDateWithStyle(long time, DateFormatStyle style) {
        // Builds a new formatter on each call, using the default locale and the device time zone
        // that Calendar.getInstance() supplies.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(style.pattern);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return simpleDateFormat.format(calendar.getTime());
    }

    /**
     * Splits fractional hours into hours and rounded minutes, so 1.5 gives "01:30" and 2.999
     * gives "03:00".
     */
    public static String formatHoursMinutes(float floatHours) {
        int hour = (int) floatHours;
        float floatMinutes = floatHours - hour;
        int minute = Math.round(floatMinutes * 60);
        hour += minute / 60;
        minute %= 60;

        DecimalFormat myFormatter = new DecimalFormat("00");
        return myFormatter.format(hour) + ":" + myFormatter.format(minute);
    }
}
