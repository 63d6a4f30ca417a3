/*
 * Holds one user row of the admin user list, with role, online, location and media status fields,
 * plus two accessors that give its display name.
 */
package com.example.data

/**
 * 管理端用户条目（GET /api/admin/users 解析结果）。
 * registerTime 为格式化后的注册时间，缺失时为「暂无内容」；
 * onlineKnown 表示在线状态确由接口给出，否则 online 无意义。
 */
data class AdminUser(
    val id: String,
    val username: String,
    val role: String = "User",
    val isAdmin: Boolean = false,
    val registerTime: String = "暂无内容",
    val createdAtRaw: String = "",
    val remark: String? = null,
    val online: Boolean = false,
    val onlineKnown: Boolean = false,
    val lastSeenAt: String = "",
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val locationAddress: String = "",
    val locationSource: String = "",
    val locationUpdatedText: String = "",
    val mediaStatus: String = "暂无内容"
)

/** 显示名称：「备注名（用户名）」或「用户名」 */
fun AdminUser.getDisplayName(): String = getDisplayName(this)

/**
 * Property form of getDisplayName; the JvmName gives its getter a JVM name distinct from the
 * extension function above, whose JVM signature would otherwise clash with it.
 */
val AdminUser.displayName: String
    @JvmName("displayNameOf") get() = getDisplayName(this)

