package com.example.data

class FavoriteLogsByTimestampDesc : Comparator<AdminFavoriteLog> {
    /**
     * Arguments are swapped so later timestamps sort first; equal timestamps return 0.
     */
    override fun compare(first: AdminFavoriteLog, second: AdminFavoriteLog): Int = compareValues(second.timestamp, first.timestamp)
}
