/*
 * Maps each publication frequency to its lowercase string form and looks up a constant from that
 * string.
 */
package com.evdarix.lib.mlkc.model

enum class KCTitlePeriodicity(var periodicity: String) {
    TWICE_DAILY("twicedaily"), DAILY("daily"), TWICE_WEEKLY("twiceweekly"), WEEKLY("weekly"),
    BI_WEEKLY("biweekly"), SEMIMONTHLY("semimonthly"),
    MONTHLY("monthly"), BIMONTHLY("bimonthly"), QUARTERLY("quarterly"), BIANNUAL("biannual"),
    YEARLY("yearly");

    companion object {
        /**
         * Matching is exact and case-sensitive, so "Daily" finds nothing. An unknown string makes
         * first throw NoSuchElementException, so callers must pass a known value.
         */
        fun getKCTitlePeriodicity(periodicity: String): KCTitlePeriodicity {
            return values().first { it.periodicity == periodicity }
        }
    }
}
