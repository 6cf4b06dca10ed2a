/*
 * Builds date strings in the default locale, creating a fresh java.text formatter on each call so
 * that no formatter is shared between threads.
 */
package com.evdarix.mlks.core.utilities;

import android.content.Context;
import android.text.format.DateUtils;

import androidx.annotation.NonNull;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date texts of the app, in the device locale.
 */
public final class KSDateFormatter {

    /**
     * Created lazily under the class lock; it holds no state.
     */
    private static KSDateFormatter instance;

    @NonNull
    public static synchronized KSDateFormatter getInstance() {
        if (instance == null) {
            instance = new KSDateFormatter();
        }
        return instance;
    }

    /**
     * Month and year only, for titles published monthly or less often, e.g. "March 2021".
     */
    @NonNull
    public static DateFormat getMonthYearDateFormatter() {
        // A new SimpleDateFormat on each call, which a caller may keep but should not share across
        // threads.
        return new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
    }

    /**
     * Long date, e.g. "March 5, 2021".
     */
    @NonNull
    public String format(Date date) {
        return DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault()).format(date);
    }

    /**
     * Full date with the day of the week, e.g. "Friday, March 5, 2021".
     */
    @NonNull
    public String fullFormat(Date date) {
        return DateFormat.getDateInstance(DateFormat.FULL, Locale.getDefault()).format(date);
    }

    /**
     * Medium date, e.g. "Mar 5, 2021".
     */
    @NonNull
    public String mediumFormat(Date date) {
        return DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(date);
    }

    /**
     * "Today" or "Yesterday" for the last two days, otherwise the date, for the dates of feed articles.
     */
    @NonNull
    public String formatToYesterdayOrTodayRSS(@NonNull Context context, @NonNull Date date) {
        long now = System.currentTimeMillis();
        // The second check catches yesterday: a date from yesterday plus one day falls on today.
        if (DateUtils.isToday(date.getTime()) || DateUtils.isToday(date.getTime() + DateUtils.DAY_IN_MILLIS)) {
            // With day resolution the span is given in whole days rather than hours or minutes.
            return DateUtils.getRelativeTimeSpanString(date.getTime(), now, DateUtils.DAY_IN_MILLIS).toString();
        }
        // Older dates show the date with the year, without the time.
        return DateUtils.formatDateTime(context, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
    }
}
