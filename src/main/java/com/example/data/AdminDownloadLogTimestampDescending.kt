/*
 * Sorts download log entries newest first by comparing their timestamps in reverse.
 */
package com.example.data

import kotlin.comparisons.compareValues

/** 下载日志：时间降序。 */
internal class AdminDownloadLogTimestampDescending : Comparator<AdminDownloadLog> {
    /**
     * Passing b before a reverses ascending order, so later timestamps come first.
     */
    override fun compare(a: AdminDownloadLog, b: AdminDownloadLog): Int =
        compareValues(b.timestamp, a.timestamp)
}
