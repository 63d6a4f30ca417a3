/*
 * Lets admin log screens read the user identity of any log type in the same way.
 */
package com.example.data

/** 各类管理端日志条目的共同字段（用户身份快照）。 */
interface AdminLogEntry {
    val id: String
    val username: String
    val userId: String
    val userRemark: String?
}
