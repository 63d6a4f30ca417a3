/*
 * Lists the NAS connection states and a 10-second status timeout, and counts HTTP 401 and 403 as
 * authentication problems.
 */
package com.example.data

enum class NasDeviceStatus {
    CHECKING,
    ONLINE,
    OFFLINE,
    DISCONNECTED,
}

/** 设备状态超时（毫秒） */
const val NAS_STATUS_TIMEOUT_MS = 10_000L

fun isNasAuthIssue(httpCode: Int): Boolean = httpCode == 401 || httpCode == 403
