/*
 * Parses date strings by trying a fixed list of SimpleDateFormat patterns in order and accepting
 * the first that consumes the whole string. It also formats dates as plain days and splits a date
 * into year, month and day, all in the device default time zone.
 */
package com.evdarix.lib.mlkc.utilities.general;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Dates exchanged with the API: date-times in ISO 8601 and plain days ("yyyy-MM-dd", read in the
 * device time zone).
 */
public final class KCDate {

    /**
     * Patterns without XXX carry no offset, so their text is read in the device default time zone.
     */
    private static final String[] PATTERNS = {
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd"
    };

    private static final String DAY_PATTERN = "yyyy-MM-dd";

    private KCDate() {
    }

    @Nullable
    public static Date asDate(@Nullable String string) {
        if (string == null || string.isEmpty()) {
            return null;
        }
        for (String pattern : PATTERNS) {
            // A new format per attempt, because SimpleDateFormat keeps mutable state. Non-lenient
            // mode rejects out-of-range fields such as month 13 instead of rolling them over.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(string, position);
            // parse with a ParsePosition returns null instead of throwing and may stop early.
            // Requiring the index to reach the end rejects text with leftovers, such as a time
            // part that the plain-day pattern does not cover.
            if (date != null && position.getIndex() == string.length()) {
                return date;
            }
        }
        return null;
    }

    /**
     * {year, month (1-12), day} in the device time zone.
     */
    @NonNull
    public static int[] getYearMonthDay(@NonNull Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return new int[]{
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH)
        };
    }

    @NonNull
    public static String toString(@NonNull Date date) {
        return new SimpleDateFormat(DAY_PATTERN, Locale.US).format(date);
    }
}
