/*
 * One favourite record in the admin logs, with the shared user identity fields plus the media name
 * and time.
 */
package com.example.data

data class AdminFavoriteLog(
    override val id: String,
    override val username: String = "",
    val mediaName: String,
    val favoriteTime: String,
    val timestamp: Long = 0L,
    val mediaId: String = "",
    override val userId: String = "",
    override val userRemark: String? = null,
) : AdminLogEntry
