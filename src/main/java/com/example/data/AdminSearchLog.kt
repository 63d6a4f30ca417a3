/*
 * Carries one logged keyword search, exposed through the AdminLogEntry interface like other admin
 * log entries.
 */
package com.example.data

data class AdminSearchLog(
    override val id: String,
    override val username: String = "",
    val keyword: String,
    val searchTime: String,
    val timestamp: Long = 0L,
    val resultCount: Int = -1,
    override val userId: String = "",
    override val userRemark: String? = null
) : AdminLogEntry
