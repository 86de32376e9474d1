/*
 * Formats the current date for a place's time zone, using either a stored pattern or the system's
 * medium date format.
 */
package solvoza.radarapp.weather.utils;

import android.content.Context;
import android.text.TextUtils;

import com.utility.SharedPreference;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateTimeUtils {

    /**
     * Today's date in the given zone, with the pattern first-run settings detected (DATE_FORMAT),
     * or the locale's medium date format before that.
     */
    public static String formatDate(Context context, String timeZoneId) {
        // The empty default means no pattern has been detected yet, which selects the system
        // format.
        String pattern = SharedPreference.getString(context, "DATE_FORMAT", "");
        DateFormat format = TextUtils.isEmpty(pattern)
                ? android.text.format.DateFormat.getMediumDateFormat(context)
                : new SimpleDateFormat(pattern, Locale.getDefault());
        // An unknown zone id gives GMT, as TimeZone.getTimeZone does. The zone decides which
        // calendar day "today" is: shortly after midnight UTC, Asia/Tokyo is already on the next
        // day.
        format.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        return format.format(new Date());
    }
}
