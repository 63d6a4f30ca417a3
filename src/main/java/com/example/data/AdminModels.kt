/*
 * Helpers for an admin log screen that turn loosely typed log entries into display text and
 * per-device summaries. Entries arrive as Any: the logEntry accessors cast them to AdminLogEntry
 * or to a media, favorite or download log, and return an empty string or null for any other type.
 * The resolve functions build on these accessors, look users up in a directory map keyed by user
 * id or username, fall back to the entry's own snapshot fields, and format the result through
 * getDisplayName.
 */
package com.example.data

import android.util.Log

/**
 * 获取用户的显示名称（使用备注名或用户名）
 * 格式："备注名（用户名）" 或 "用户名"
 */
fun getDisplayName(user: AdminUser?): String {
    if (user == null) return ""
    // A null or blank remark yields the bare username; otherwise the trimmed remark wraps the
    // username in full-width parentheses, e.g. remark " Ann " and username "ann" give "Ann（ann）".
    val result = if (user.remark.isNullOrBlank()) {
        user.username
    } else {
        "${user.remark.trim()}（${user.username}）"
    }
    Log.d("getDisplayName", "User: ${user.username}, remark: ${user.remark} -> $result")
    return result
}

/**
 * 获取用户的显示名称（直接传入用户名和备注）
 * 格式："备注名（用户名）" 或 "用户名"
 */
fun getDisplayName(username: String, remark: String?): String {
    val result = if (remark.isNullOrBlank()) {
        username
    } else {
        "${remark.trim()}（${username}）"
    }
    Log.d("getDisplayName", "username: $username, remark: $remark -> $result")
    return result
}


/**
 * 从登录日志聚合出用户的所有设备列表（按设备去重，保留每台设备最近一次登录）
 * @param logs 该用户的所有登录记录
 * @param accountOnline 账号级在线状态
 * @param onlineKnown 在线状态是否已知
 */
fun aggregateUserDevices(
    logs: List<AdminLoginLog>,
    accountOnline: Boolean,
    onlineKnown: Boolean = true
): List<UserDevice> {
    if (logs.isEmpty()) return emptyList()
    // Newest first, so the first log seen for each device label is its latest login; the
    // containsKey check keeps only that one, and LinkedHashMap keeps the output in newest-first
    // order.
    val sorted = logs.sortedByDescending { it.timestamp }
    val deviceMap = LinkedHashMap<String, UserDevice>()
    for (log in sorted) {
        val key = log.deviceLabel
        if (!deviceMap.containsKey(key)) {
            // online and onlineKnown come from the arguments rather than the log, so every device
            // of the user shares the same account-level status.
            deviceMap[key] = UserDevice(
                key = key,
                label = key,
                brand = log.deviceBrand,
                appVersion = log.appVersion,
                network = log.network,
                lastActiveAt = log.loginTime,
                lastActiveTimestamp = log.timestamp,
                ip = log.ip,
                online = accountOnline,
                onlineKnown = onlineKnown
            )
        }
    }
    return deviceMap.values.toList()
}

// ── 日志条目通用访问 ──────────────────────────────────────────
// 非 AdminLogEntry 的条目返回空字符串（备注返回 null）。

fun logEntryId(item: Any): String =
    (item as? AdminLogEntry)?.id ?: ""

fun logEntryUserId(item: Any): String =
    (item as? AdminLogEntry)?.userId ?: ""

fun logEntryUsername(item: Any): String =
    (item as? AdminLogEntry)?.username ?: ""

fun logEntryUserRemark(item: Any): String? =
    (item as? AdminLogEntry)?.userRemark

/**
 * 判断日志条目是否来自管理员账号（用于在 UI 上显示「管理员」徽标）。
 * directory 为空时返回 false。
 */
fun isAdminLogEntry(item: Any, directory: Map<String, AdminUser>): Boolean {
    if (directory.isEmpty()) return false
    val id = logEntryUserId(item).trim()
    val name = logEntryUsername(item).trim()
    // The id is tried first; if it is blank or missing from the directory, the username is tried
    // as a key instead.
    val user = (if (id.isNotBlank()) directory[id] else null)
        ?: (if (name.isNotBlank()) directory[name] else null)
    return user?.isAdmin == true
}

/** 媒体 ID（仅播放/下载/收藏记录有），其他返回 null */
fun logEntryMediaId(item: Any): String? =
    when (item) {
        is AdminMediaLog -> item.mediaId
        is AdminFavoriteLog -> item.mediaId
        is AdminDownloadLog -> item.mediaId
        else -> null
    }

/** 是否可作为「播放该资源」打开（管理端日志页） */
fun logEntryPlayable(item: Any): Boolean =
    when (item) {
        is AdminMediaLog -> !logEntryMediaId(item).isNullOrBlank()
        is AdminFavoriteLog -> !logEntryMediaId(item).isNullOrBlank()
        is AdminDownloadLog -> !logEntryMediaId(item).isNullOrBlank()
        else -> false
    }

/**
 * 解析日志中的用户显示名称（备注名（用户名）或用户名）。
 * 1. 若能从 [directory] 按 userId 解析到用户（userId 为空时按 username）→
 *    优先用目录中的用户名和备注
 * 2. 目录中缺少的用户名 / 备注回退到日志快照的 username / userRemark
 * 3. 仍无用户名时返回 "未知用户"
 */
fun resolveLogDisplayName(
    item: Any,
    directory: Map<String, AdminUser>
): String {
    val uid = logEntryUserId(item).trim()
    val snapUsername = logEntryUsername(item).trim()
    val dirUser = when {
        // Unlike isAdminLogEntry, a non-blank id that misses the directory does not fall back to a
        // username lookup; dirUser stays null and only snapshot fields are used.
        uid.isNotBlank() -> directory[uid]
        snapUsername.isNotBlank() -> directory[snapUsername]
        else -> null
    }
    val dirUsername = dirUser?.username?.takeIf { it.isNotBlank() }
    val dirRemark = dirUser?.remark?.takeIf { it.isNotBlank() }
    val username = dirUsername ?: snapUsername.ifBlank { null }
    if (username.isNullOrBlank()) return "未知用户"
    // The directory remark wins, but a snapshot remark is still used when the directory user has
    // none, even if the username came from the directory.
    val remark = dirRemark ?: logEntryUserRemark(item)?.takeIf { it.isNotBlank() }
    return getDisplayName(username, remark)
}

/** 解析日志中的媒体名称 */
fun resolveLogMediaName(item: Any): String {
    val name = when (item) {
        is AdminMediaLog -> item.mediaName
        is AdminFavoriteLog -> item.mediaName
        is AdminDownloadLog -> item.fileName
        else -> ""
    }.trim()
    // These placeholder names count as missing, so the media ID is shown instead.
    if (name.isNotBlank() && name != "未知视频" && name != "未知文件") return name
    // 名称缺失时以「（ID）」格式展示媒体 ID。
    val mediaId = logEntryMediaId(item)?.trim()
    // For example, a blank name with mediaId " m1 " gives "未知媒体（ID: m1）".
    return if (!mediaId.isNullOrBlank()) "未知媒体（ID: $mediaId）" else "未知媒体"
}
