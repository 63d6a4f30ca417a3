package com.example.data

class LoginLogsByTimestampDesc : Comparator<AdminLoginLog> {
    /**
     * Arguments are swapped so later timestamps sort first; equal timestamps return 0.
     */
    override fun compare(first: AdminLoginLog, second: AdminLoginLog): Int = compareValues(second.timestamp, first.timestamp)
}
