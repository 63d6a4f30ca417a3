/*
 * Persists update state: which version the user dismissed and when, the downloaded APK waiting to
 * be installed with its release metadata, and an override for the version JSON address. All values
 * live in one preferences file, encrypted when the Jetpack security library can initialise and
 * plain otherwise. savePendingApk and getPendingApk round-trip a RemoteVersionInfo, and
 * clearPendingApk removes exactly the keys savePendingApk writes.
 */
package com.example.data.update

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

class UpdatePrefs(context: Context) {

    /**
     * Any exception from key or file setup falls back to ordinary private preferences under the
     * same file name, so callers never see the failure.
     */
    private val prefs: SharedPreferences = try {
        val masterKey = MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
        EncryptedSharedPreferences.create(
            context,
            PREF_NAME_SECURE,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    } catch (e: Exception) {
        Log.e("UpdatePrefs", "加密存储初始化失败，降级为普通存储", e)
        context.getSharedPreferences(PREF_NAME_SECURE, Context.MODE_PRIVATE)
    }

    /**
     * 标记被忽略的 versionCode 以及当前时间戳。
     */
    fun markVersionIgnored(versionCode: Int) {
        // Only one ignored version is kept, so marking another overwrites both code and timestamp;
        // apply updates memory at once and writes to disk in the background.
        prefs.edit()
            .putInt(KEY_IGNORED_VERSION_CODE, versionCode)
            .putLong(KEY_IGNORED_AT, System.currentTimeMillis())
            .apply()
    }

    /**
     * 判断 versionCode 是否仍处于被忽略后的抑制窗口内。
     * @param windowMs 抑制窗口（毫秒）
     */
    fun isVersionIgnored(versionCode: Int, windowMs: Long): Boolean {
        val ignoredCode = prefs.getInt(KEY_IGNORED_VERSION_CODE, -1)
        if (ignoredCode != versionCode) return false
        val ignoredAt = prefs.getLong(KEY_IGNORED_AT, 0L)
        if (ignoredAt <= 0L) return false
        // With windowMs 86,400,000, a version ignored three hours ago stays ignored; the -1 and 0
        // defaults make an empty store report false.
        return System.currentTimeMillis() - ignoredAt < windowMs
    }

    /**
     * 记录待安装 APK 的文件路径与对应版本信息。
     */
    fun savePendingApk(path: String, info: RemoteVersionInfo) {
        // apkUrl and publishedAt are not stored, so getPendingApk returns them as empty strings.
        prefs.edit()
            .putString(KEY_PENDING_PATH, path)
            .putInt(KEY_PENDING_VERSION_CODE, info.versionCode)
            .putString(KEY_PENDING_VERSION_NAME, info.versionName)
            .putLong(KEY_PENDING_SIZE, info.apkSize)
            .putString(KEY_PENDING_SHA256, info.apkSha256)
            .putString(KEY_PENDING_NOTES, info.releaseNotes)
            .putBoolean(KEY_PENDING_FORCE, info.forceUpdate)
            .putInt(KEY_PENDING_MIN_SUPPORTED, info.minSupportedVersion)
            .apply()
    }

    /**
     * 获取已下载待安装的 APK 记录，若无则返回 null。
     */
    fun getPendingApk(): Pair<String, RemoteVersionInfo>? {
        val path = prefs.getString(KEY_PENDING_PATH, null)
        // A missing or blank path means nothing is pending, whatever the other pending keys hold.
        if (path.isNullOrBlank()) return null
        val info = RemoteVersionInfo(
            versionCode = prefs.getInt(KEY_PENDING_VERSION_CODE, 0),
            versionName = prefs.getString(KEY_PENDING_VERSION_NAME, "")
                ?.ifBlank { "未知版本" } ?: "未知版本",
            apkUrl = "",
            apkSize = prefs.getLong(KEY_PENDING_SIZE, 0L),
            apkSha256 = prefs.getString(KEY_PENDING_SHA256, "") ?: "",
            releaseNotes = prefs.getString(KEY_PENDING_NOTES, "") ?: "",
            forceUpdate = prefs.getBoolean(KEY_PENDING_FORCE, false),
            minSupportedVersion = prefs.getInt(KEY_PENDING_MIN_SUPPORTED, 0),
            publishedAt = ""
        )
        return path to info
    }

    /** 版本 JSON 地址：未设置时为 [UpdateManager.VERSION_JSON_URL]。 */
    fun getVersionJsonUrl(): String =
        prefs.getString(KEY_VERSION_JSON_URL, null)?.ifBlank { null } ?: UpdateManager.VERSION_JSON_URL

    /**
     * Storing a blank string brings back the default, because getVersionJsonUrl treats blank as
     * unset.
     */
    fun setVersionJsonUrl(url: String) {
        prefs.edit().putString(KEY_VERSION_JSON_URL, url).apply()
    }

    /** 清除挂起 APK 的记录 */
    fun clearPendingApk() {
        // Leaves the ignored-version and URL keys untouched.
        prefs.edit()
            .remove(KEY_PENDING_PATH)
            .remove(KEY_PENDING_VERSION_CODE)
            .remove(KEY_PENDING_VERSION_NAME)
            .remove(KEY_PENDING_SIZE)
            .remove(KEY_PENDING_SHA256)
            .remove(KEY_PENDING_NOTES)
            .remove(KEY_PENDING_FORCE)
            .remove(KEY_PENDING_MIN_SUPPORTED)
            .apply()
    }

    private companion object {
        /**
         * These file and key names are persisted data; renaming any of them orphans values already
         * saved on devices.
         */
        const val PREF_NAME_SECURE = "xiaohuangyu_update_prefs_secure"

        const val KEY_VERSION_JSON_URL = "update_version_json_url"

        const val KEY_IGNORED_VERSION_CODE = "update_ignored_version_code"
        const val KEY_IGNORED_AT = "update_ignored_at"

        const val KEY_PENDING_PATH = "update_pending_path"
        const val KEY_PENDING_VERSION_CODE = "update_pending_version_code"
        const val KEY_PENDING_VERSION_NAME = "update_pending_version_name"
        const val KEY_PENDING_SIZE = "update_pending_size"
        const val KEY_PENDING_SHA256 = "update_pending_sha256"
        const val KEY_PENDING_NOTES = "update_pending_notes"
        const val KEY_PENDING_FORCE = "update_pending_force"
        const val KEY_PENDING_MIN_SUPPORTED = "update_pending_min_supported"
    }
}
