/*
 * Lists the date ranges an article search can use; each one gives a lower date bound for the
 * request by stepping back from the current time.
 */
package com.evdarix.mlks.core.ui.search.articles.filters;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.evdarix.mlks.R;

import java.util.Calendar;
import java.util.Date;

/**
 * Date ranges an article search can be limited to, each shown as one row of the filters screen.
 */
public enum DATE_FILTER {
    DATE_FILTER_ANY_TIME(R.string.search_filter_date_any_time, 0),
    DATE_FILTER_LAST_WEEK(R.string.search_filter_date_last_week, Calendar.WEEK_OF_YEAR),
    DATE_FILTER_LAST_MONTH(R.string.search_filter_date_last_month, Calendar.MONTH),
    DATE_FILTER_LAST_YEAR(R.string.search_filter_date_last_year, Calendar.YEAR);

    @StringRes
    public final int textId;

    /**
     * Calendar field going back one unit from today; 0 for no lower bound.
     */
    private final int calendarField;

    DATE_FILTER(@StringRes int textId, int calendarField) {
        this.textId = textId;
        this.calendarField = calendarField;
    }

    /**
     * @return the first day searched, or null when any date matches.
     */
    @Nullable
    public Date getBeginDate() {
        // The value 0 is also Calendar.ERA, so the ERA field cannot be used as a range here.
        if (calendarField == 0) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        // The result keeps the current time of day. For example, LAST_MONTH called at 14:30 gives
        // 14:30 on the same day one month earlier.
        calendar.add(calendarField, -1);
        return calendar.getTime();
    }
}
