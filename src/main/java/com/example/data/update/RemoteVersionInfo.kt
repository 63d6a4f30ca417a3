/*
 * Holds the release metadata the update flow reads from a remote version JSON, and derives the
 * force-update decision and a size label from it. fromJson accepts several key spellings and an
 * optional data wrapper. It fills any missing or unreadable field with 0, false, an empty string
 * or a placeholder name instead of failing.
 */
package com.example.data.update

import org.json.JSONObject
import java.util.Locale

data class RemoteVersionInfo(
    /** 整数版本号 */
    val versionCode: Int,
    /** 可读版本名，例如 "1.2.0" */
    val versionName: String,
    /** APK 下载链接 */
    val apkUrl: String,
    /** APK 文件大小（字节） */
    val apkSize: Long,
    /** APK SHA-256 校验值 */
    val apkSha256: String,
    /** 版本更新日志 */
    val releaseNotes: String,
    /** 是否强制更新 */
    val forceUpdate: Boolean,
    /** 最低支持版本号（低于此值的默认强制更新） */
    val minSupportedVersion: Int,
    /** 发布时间 */
    val publishedAt: String
) {
    /**
     * 兼容常见字段命名（apkUrl / apk_url / downloadUrl / url 等），
     * 防止不同风格的版本 JSON 解析失败。
     */
    companion object {
        fun fromJson(json: JSONObject): RemoteVersionInfo {
            // 实际数据可能包裹在 data 字段下
            val content = json.optJSONObject("data") ?: json

            // Returns the first value that is non-blank and not the literal text null, trimmed, so
            // {"apkUrl":"","url":" a.apk "} yields "a.apk"; when no key matches, the result is an
            // empty string.
            fun JSONObject.optStringCompat(vararg keys: String): String {
                for (key in keys) {
                    val value = optString(key, "")
                    if (value.isNotBlank() && value != "null") {
                        return value.trim()
                    }
                }
                return ""
            }

            fun JSONObject.optIntCompat(vararg keys: String): Int {
                for (key in keys) {
                    if (!has(key) || isNull(key)) continue
                    // Int.MIN_VALUE marks an unreadable value, and then the trimmed text is
                    // parsed; if that also fails the next key is tried, with 0 when every key
                    // fails.
                    val number = optInt(key, Int.MIN_VALUE)
                    if (number != Int.MIN_VALUE) return number
                    val text = optString(key, "").trim()
                    if (text.isNotEmpty()) {
                        text.toIntOrNull()?.let { return it }
                    }
                }
                return 0
            }

            fun JSONObject.optLongCompat(vararg keys: String): Long {
                for (key in keys) {
                    if (!has(key) || isNull(key)) continue
                    val number = optLong(key, Long.MIN_VALUE)
                    if (number != Long.MIN_VALUE) return number
                    val text = optString(key, "").trim()
                    if (text.isNotEmpty()) {
                        text.toLongOrNull()?.let { return it }
                    }
                }
                return 0L
            }

            // The first key present with a non-null value decides alone; a value optBoolean cannot
            // read as a boolean gives false without consulting later keys.
            fun JSONObject.optBooleanCompat(vararg keys: String): Boolean {
                for (key in keys) {
                    if (!has(key) || isNull(key)) continue
                    return optBoolean(key, false)
                }
                return false
            }

            val code = content.optIntCompat("versionCode", "version_code")
            // A blank name becomes a placeholder label so the UI always has text, while a missing
            // versionCode or minSupportedVersion becomes 0.
            val name = content.optStringCompat("versionName", "version_name").ifBlank { "未知版本" }
            val url = content.optStringCompat("apkUrl", "apk_url", "downloadUrl", "url")
            val size = content.optLongCompat("apkSize", "apk_size", "size")
            val sha = content.optStringCompat("apkSha256", "apk_sha256", "sha256", "sha")
            val notes = content.optStringCompat("releaseNotes", "release_notes", "notes", "changelog")
            val force = content.optBooleanCompat("forceUpdate", "force_update")
            val minSupported = content.optIntCompat("minSupportedVersion", "min_supported_version")
            val pubAt = content.optStringCompat("publishedAt", "published_at")

            return RemoteVersionInfo(
                versionCode = code,
                versionName = name,
                apkUrl = url,
                apkSize = size,
                apkSha256 = sha,
                releaseNotes = notes,
                forceUpdate = force,
                minSupportedVersion = minSupported,
                publishedAt = pubAt
            )
        }

        /**
         * 人类可读的 APK 大小字符串（MB 保留 1 位小数）
         */
        fun formatSize(bytes: Long): String {
            if (bytes <= 0L) return "未知大小"
            // Divides by 1024 twice, so 5,767,168 bytes prints as 5.5 MB; Locale.US keeps the
            // decimal point a dot whatever the device locale.
            val sizeMb = bytes.toDouble() / 1024.0 / 1024.0
            return String.format(Locale.US, "%.1f MB", sizeMb)
        }
    }

    /**
     * 判断当前本地 versionCode 是否需要强制更新：
     * - 远端显式 forceUpdate 为 true
     * - 或本地 versionCode 小于远端 minSupportedVersion
     */
    fun isForceUpdate(localVersionCode: Long): Boolean {
        // With minSupportedVersion 120, a local code of 118 is forced even when forceUpdate is
        // false; an absent minimum parses as 0, which leaves only the flag deciding for
        // non-negative local codes.
        return forceUpdate || localVersionCode < minSupportedVersion
    }

    /**
     * 获取完整的"apk 体积"展示。
     */
    fun getSizeText(): String = formatSize(apkSize)
}
