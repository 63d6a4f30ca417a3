package com.example.data

class MediaLogsByTimestampDesc : Comparator<AdminMediaLog> {
    /**
     * Arguments are swapped so later timestamps sort first; equal timestamps return 0.
     */
    override fun compare(first: AdminMediaLog, second: AdminMediaLog): Int = compareValues(second.timestamp, first.timestamp)
}
