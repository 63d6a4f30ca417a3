/*
 * A media viewing record for the admin log, which takes its id, user and remark fields from
 * AdminLogEntry.
 */
package com.example.data

data class AdminMediaLog(
    override val id: String,
    override val username: String = "",
    val mediaName: String,
    val viewTime: String,
    val duration: String,
    val timestamp: Long = 0L,
    val mediaId: String = "",
    override val userId: String = "",
    override val userRemark: String? = null,
) : AdminLogEntry
