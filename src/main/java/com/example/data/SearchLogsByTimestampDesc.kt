package com.example.data

class SearchLogsByTimestampDesc : Comparator<AdminSearchLog> {
    /**
     * Arguments are swapped so later timestamps sort first; equal timestamps return 0.
     */
    override fun compare(first: AdminSearchLog, second: AdminSearchLog): Int = compareValues(second.timestamp, first.timestamp)
}
