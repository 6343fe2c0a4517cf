package com.velnenor.podcast.browser.utils;

import android.content.Context;
import android.content.res.Resources;

import com.velnenor.podcast.R;

import java.util.Date;
import java.util.Locale;

/**
 * Converts play times and dates to display strings.
 */
public class StringConverter {

    /**
     * One minute in milliseconds.
     */
    private static final int ONE_MINUTE = 60000;

    /**
     * Converts a duration to a seconds string if it is below one minute,
     * otherwise to a minutes string.
     *
     * @param context
     * @param duration in milliseconds
     * @return the formatted play time.
     */
    public static String convertPlayTime(final Context context, final int duration) {
        Resources resources = context.getResources();
        final String out;
        // Below 60000 ms the text shows seconds, e.g. 45500 gives "45". From 60000 up it shows
        // whole minutes with the remainder dropped, e.g. 125000 gives "2".
        if (duration < ONE_MINUTE) {
            // Replaces the literal "%1$d" token instead of formatting, so the resource string must
            // contain exactly that token.
            out = resources.getString(R.string.podcast_seconds_txt).replace(
                    "%1$d", getDurationAsSeconds(duration));
        } else {
            out = resources.getString(R.string.podcast_minutes_txt).replace(
                    "%1$d", getDurationAsMinutes(duration));
        }
        return out;
    }

    private static final String getDurationAsMinutes(int duration) {
        // Negative durations become 0. Integer division truncates.
        duration = duration < 0 ? 0 : duration / ONE_MINUTE;
        return getLocalizedNumber(duration);
    }

    private static final String getDurationAsSeconds(int duration) {
        duration = duration < 0 ? 0 : duration / 1000;
        return getLocalizedNumber(duration);
    }

    private static final String getLocalizedNumber(int n) {
        // Locale.US keeps ASCII digits whatever the device locale.
        return String.format(Locale.US, "%d", n);
    }

    /**
     * Converts date to string.
     * @param context
     * @param dateValue time in milliseconds
     * @return A string which represents the date, or null if dateValue is not positive.
     */
    public static String convertDateString(Context context, long dateValue) {
        String out = null;
        // Zero or negative values return null, so callers must handle null.
        if (dateValue > 0) {
            Date dateObj = new Date();
            dateObj.setTime(dateValue);
            String formattedDate = null;
            // Date and time formats follow the device's locale and 12/24-hour setting.
            formattedDate = android.text.format.DateFormat.getDateFormat(context)
                    .format(dateObj);
            String formattedTime = null;
            formattedTime = android.text.format.DateFormat.getTimeFormat(context).format(dateObj);
            out = formattedDate + " " + formattedTime;
        }
        return out;
    }
}
