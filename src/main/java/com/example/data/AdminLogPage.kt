/*
 * One page of admin log items, with the counts a caller needs for paging.
 */
package com.example.data

data class AdminLogPage<T>(
    val items: List<T>,
    val total: Int,
    val page: Int,
    val size: Int,
    val totalPages: Int,
    val remotePaged: Boolean = false,
) {
    val hasPrev: Boolean get() = page > 1
    /**
     * On page 3 of 3 this is false, and it is also false for any page past totalPages.
     */
    val hasNext: Boolean get() = page < totalPages
}
