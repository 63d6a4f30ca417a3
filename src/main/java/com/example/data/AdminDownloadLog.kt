/*
 * One download record in the admin logs, with the shared user identity fields; timestamp, status
 * and mediaId default to empty when the server omits them.
 */
package com.example.data

data class AdminDownloadLog(
    override val id: String,
    override val username: String = "",
    val fileName: String,
    val downloadTime: String,
    val timestamp: Long = 0L,
    val status: String = "",
    val mediaId: String = "",
    override val userId: String = "",
    override val userRemark: String? = null,
) : AdminLogEntry
