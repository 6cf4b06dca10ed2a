/*
 * Lists the three consent categories: advertising, analytics and crash reporting.
 */
package com.evdarix.lib.mlkc.model.consents

enum class ConsentsType {
    ADVERTISING,
    ANALYTICS,
    CRASH_REPORT
}
