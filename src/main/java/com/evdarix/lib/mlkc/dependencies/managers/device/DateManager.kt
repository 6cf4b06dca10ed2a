package com.evdarix.lib.mlkc.dependencies.managers.device

import java.util.Date

/**
 * Helper class for doing any kind of operation on the [Date] model.
 */
open class DateManager : IDateManager {

    // ----------------------------------------------------------------------
    // region Query
    // ----------------------------------------------------------------------

    /**
     * Gets the current date.
     *
     * @return The current date.
     */
    override fun getCurrentDate(): Date {
        // Each call reads the clock anew, so two calls in one expression may differ by a few
        // milliseconds.
        return Date()
    }

    /**
     * Adds the given [deltaInMillis].
     *
     * @param date The date to alter.
     * @param deltaInMillis The delta.
     *
     * @return The altered date.
     */
    override fun addDelta(date: Date, deltaInMillis: Long): Date {
        // Plain Long addition with no overflow check, so a delta pushing past Long.MAX_VALUE wraps
        // around to a far-past date. Example: time 1000 with delta -250 gives 750.
        val newTime = date.time + deltaInMillis
        return getDateFromTimestamp(newTime)
    }

    /**
     * Adds the given [deltaInMillis] to the current date.
     *
     * @param deltaInMillis The delta.
     *
     * @return The altered date.
     */
    override fun addDeltaToCurrentDate(deltaInMillis: Long): Date {
        return addDelta(
                date = getCurrentDate(),
                deltaInMillis = deltaInMillis
        )
    }

    /**
     * Checks if [after] is after the given [date].
     *
     * @param date The reference date.
     * @param after The date to check against [date].
     *
     * @return TRUE if the given [after] is after the given [date].
     */
    override fun isAfter(date: Date, after: Date): Boolean {
        // Strict comparison: equal timestamps give false, so a date equal to the reference is not
        // "after" it.
        return after.after(date)
    }

    /**
     * Checks if the given [date] is after the current one.
     *
     * @param date The date to check.
     *
     * @return TRUE if [date] is after the current one.
     */
    override fun isAfterCurrentDate(date: Date): Boolean {
        return isAfter(
                date = getCurrentDate(),
                after = date
        )
    }

    /**
     * Millis are counted from the Unix epoch, so 0 gives the epoch itself and negative values give
     * earlier dates.
     */
    override fun getDateFromTimestamp(timeInMillis: Long): Date {
        return Date(timeInMillis)
    }

    override fun getTimestampFromDate(date: Date): Long {
        return date.time
    }

    // endregion
}
