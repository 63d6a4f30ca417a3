/*
 * A login record for the admin log whose device fields deviceLabel merges into one display string,
 * while the identity fields come from AdminLogEntry.
 */
package com.example.data

data class AdminLoginLog(
    override val id: String,
    override val username: String = "",
    val loginTime: String,
    val ip: String,
    val location: String,
    val deviceInfo: String,
    val timestamp: Long = 0L,
    override val userId: String = "",
    override val userRemark: String? = null,
    val deviceModel: String = "",
    val deviceBrand: String = "",
    val osVersion: String = "",
    val appVersion: String = "",
    val network: String = "",
    val screenResolution: String = "",
    val language: String = "",
    val openSource: String = "",
) : AdminLogEntry {

    /** Prefer [deviceModel]+[osVersion], else the first 40 chars of [deviceInfo]. */
    val deviceLabel: String
        get() {
            val m = deviceModel.trim()
            // The model is used only if it is non-blank after trimming, and deviceInfo is trimmed
            // before the 40-character cut.
            val base = if (m.isNotBlank()) m else deviceInfo.trim().take(40)
            // When both sources are blank the fixed fallback is returned without any OS suffix,
            // even if osVersion is set.
            if (base.isBlank()) return "未知设备"
            val v = osVersion.trim()
            // Model "Pixel 7" with osVersion "14" gives "Pixel 7 (Android 14)", and the suffix is
            // added to a deviceInfo fallback too.
            return if (v.isNotBlank()) "$base (Android $v)" else base
        }
}
