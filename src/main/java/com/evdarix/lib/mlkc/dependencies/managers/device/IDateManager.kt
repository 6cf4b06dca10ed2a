package com.evdarix.lib.mlkc.dependencies.managers.device

import java.util.Date

/**
 * Helper class for doing any kind of operation on the [Date] model.
 */
interface IDateManager {

    // ----------------------------------------------------------------------
    // region Query
    // ----------------------------------------------------------------------

    /**
     * Gets the current date.
     *
     * @return The current date.
     */
    fun getCurrentDate(): Date

    /**
     * Adds the given [deltaInMillis] to the given [date].
     *
     * @param date The date to alter.
     * @param deltaInMillis The delta.
     *
     * @return The altered date.
     */
    fun addDelta(date: Date, deltaInMillis: Long): Date

    /**
     * Adds the given [deltaInMillis] to the current date.
     *
     * @param deltaInMillis The delta.
     *
     * @return The altered date.
     */
    fun addDeltaToCurrentDate(deltaInMillis: Long): Date

    /**
     * Checks if [after] is after the given [date].
     *
     * @param date The reference date.
     * @param after The date to check against [date].
     *
     * @return TRUE if the given [after] is after the given [date].
     */
    fun isAfter(date: Date, after: Date): Boolean

    /**
     * Checks if the given [date] is after the current one.
     *
     * @param date The date to check.
     *
     * @return TRUE if [date] is after the current one.
     */
    fun isAfterCurrentDate(date: Date): Boolean

    /**
     * Gets the corresponding [Date] from the given [timeInMillis].
     *
     * @param timeInMillis The timestamp to use to create the [Date].
     */
    fun getDateFromTimestamp(timeInMillis: Long): Date

    /**
     * Gets the timestamp from the given [date].
     *
     * @param date The [Date] to use to get the timestamp.
     *
     * @return The timestamp of the given [date].
     */
    fun getTimestampFromDate(date: Date): Long

    // endregion
}
