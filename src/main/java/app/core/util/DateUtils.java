/*
 * Static helpers that compare dates by calendar day and render times, dates and durations as text.
 * Times and dates follow the context's locale and 12/24-hour setting in a zone the caller passes,
 * while durations use fixed US digits.
 */
package app.core.util;

import android.content.Context;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {
    /**
     * True when both dates fall on the same calendar day in the default time zone.
     */
    public static boolean isSameDay(Date a, Date b) {
        Calendar ca = Calendar.getInstance();
        ca.setTime(a);
        Calendar cb = Calendar.getInstance();
        cb.setTime(b);
        return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR)
                && ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR);
    }

    public static String formatTime(Context context, Date date, TimeZone zone) {
        DateFormat format = android.text.format.DateFormat.getTimeFormat(context);
        format.setTimeZone(zone);
        return format.format(date);
    }

    public static String formatDate(Context context, Date date, TimeZone zone) {
        DateFormat format = android.text.format.DateFormat.getDateFormat(context);
        format.setTimeZone(zone);
        return format.format(date);
    }

    /**
     * A media duration in milliseconds as m:ss, or h:mm:ss from one hour on.
     */
    public static String format(long durationMs) {
        // Sub-second remainders are dropped. 59999 ms gives 59 s and "0:59", while 3723000 ms
        // gives 3723 s, 1 hour and "1:02:03".
        long seconds = durationMs / 1000;
        long hours = seconds / 3600;
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, (seconds / 60) % 60, seconds % 60);
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
