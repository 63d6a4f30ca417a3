package com.example.data

import kotlin.comparisons.compareValues

/** 访问日志：时间降序（越新越靠上）。 */
internal class AdminLoginLogTimestampDescending : Comparator<AdminLoginLog> {
    /**
     * Arguments are swapped so larger, newer timestamps sort first.
     */
    override fun compare(a: AdminLoginLog, b: AdminLoginLog): Int =
        compareValues(b.timestamp, a.timestamp)
}
