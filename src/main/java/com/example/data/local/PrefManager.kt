/*
 * Wraps one private SharedPreferences file with typed getters and setters for every setting the
 * app keeps on the device. Each setter writes through apply(), which updates the in-memory values
 * at once and saves to disk in the background, so a read right after a write already sees the new
 * value. Related values such as the token pair, NAS stats and speed-test results are written in
 * one editor, so readers never see half a group. Key names live in the private companion object;
 * renaming one orphans the value already stored under the old name.
 */
package com.example.data.local

import android.content.Context
import android.content.SharedPreferences
import com.example.data.audio.SoundPlayer
import org.json.JSONArray
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 本地偏好存储：服务器地址、登录令牌、缓存的用户资料、应用锁、木鱼功德与音效、播放倍速、
 * 管理员设置、NAS 统计与测速结果。
 *
 * Every instance reads the same SharedPreferences file, so a value saved through one PrefManager
 * is seen at once by all others.
 */
class PrefManager(context: Context) {

    /**
     * The application context is used, so holding a PrefManager never keeps an Activity alive.
     */
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    // ---------------- 服务器地址 ----------------

    /** 用户在登录页填写的服务器地址；未填写时为空串。 */
    fun getBaseUrl(): String = prefs.getString(KEY_BASE_URL, "") ?: ""

    /**
     * The address is stored as given; ApiClient trims it and adds a trailing slash when it builds
     * the service.
     */
    fun setBaseUrl(url: String) {
        prefs.edit().putString(KEY_BASE_URL, url).apply()
    }

    // ---------------- 令牌 ----------------

    fun getAccessToken(): String? = prefs.getString(KEY_ACCESS_TOKEN, null)

    /**
     * Null when no refresh token was saved, or after clearTokens.
     */
    fun getRefreshToken(): String? = prefs.getString(KEY_REFRESH_TOKEN, null)

    /** A null refresh token removes the stored one. */
    fun saveTokens(accessToken: String, refreshToken: String?) {
        // Both keys go into one apply, so the access and refresh tokens always change together.
        prefs.edit()
            .putString(KEY_ACCESS_TOKEN, accessToken)
            .putString(KEY_REFRESH_TOKEN, refreshToken)
            .apply()
    }

    /**
     * Removes only the tokens; the cached profile, server address and other settings stay.
     */
    fun clearTokens() {
        prefs.edit().remove(KEY_ACCESS_TOKEN).remove(KEY_REFRESH_TOKEN).apply()
    }

    /** 本地存有非空的 access token 即视为已登录。 */
    fun hasValidAccessToken(): Boolean = !getAccessToken().isNullOrBlank()

    // ---------------- 缓存的用户资料 ----------------

    /** A null username or role removes the stored value; saveCachedProfile(null) clears both. */
    fun saveCachedProfile(username: String?, role: String? = null) {
        // Since role defaults to null, saving only a username also clears any cached role.
        prefs.edit()
            .putString(KEY_CACHED_USERNAME, username)
            .putString(KEY_CACHED_ROLE, role)
            .apply()
    }

    fun getCachedUsername(): String? = prefs.getString(KEY_CACHED_USERNAME, null)

    fun getCachedRole(): String? = prefs.getString(KEY_CACHED_ROLE, null)

    // ---------------- 应用锁 ----------------

    fun hasAppLock(): Boolean = !prefs.getString(KEY_APP_LOCK_PIN, null).isNullOrEmpty()

    /** null 删除应用锁。 */
    fun setAppLockPin(pin: String?) {
        // An empty string also counts as no lock for hasAppLock and verifyAppLockPin.
        prefs.edit().putString(KEY_APP_LOCK_PIN, pin).apply()
    }

    fun verifyAppLockPin(pin: String): Boolean {
        val saved = prefs.getString(KEY_APP_LOCK_PIN, null)
        // An empty saved PIN never matches, even an empty input.
        return !saved.isNullOrEmpty() && saved == pin
    }

    // ---------------- 木鱼 ----------------

    /** 今日功德；日期变了（每日凌晨）即从 0 开始。 */
    fun getDailyMeritCount(): Int = meritCountOn(today())

    /** 今日功德加一并保存，返回新值。 */
    fun incrementMeritCount(): Int {
        // The day is read once and used for both the lookup and the save, so a call that runs
        // across midnight stays consistent.
        val day = today()
        // The count restarts at 1 on a new day, because meritCountOn returns 0 when the stored
        // date differs.
        val count = meritCountOn(day) + 1
        // Date and count are saved together, so the count stays tied to the day it belongs to.
        prefs.edit().putString(KEY_MERIT_DATE, day).putInt(KEY_MERIT_COUNT, count).apply()
        return count
    }

    /**
     * Comparing whole date strings means any change of day, forward or back, resets the count to
     * 0.
     */
    private fun meritCountOn(day: String): Int =
        if (prefs.getString(KEY_MERIT_DATE, null) == day) prefs.getInt(KEY_MERIT_COUNT, 0) else 0

    /**
     * Locale.US keeps the digits ASCII whatever the user's locale; the device time zone decides
     * when midnight falls.
     */
    private fun today(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    /** 木鱼音效编号 1..3。 */
    fun getWoodenFishSound(): Int = prefs.getInt(KEY_WOODEN_FISH_SOUND, SoundPlayer.DEFAULT_SOUND_NUMBER)

    /**
     * The value is stored as given; the 1..3 range is not checked here.
     */
    fun setWoodenFishSound(soundNumber: Int) {
        prefs.edit().putInt(KEY_WOODEN_FISH_SOUND, soundNumber).apply()
    }

    // ---------------- 播放 ----------------

    fun getPlaybackSpeed(): Float = prefs.getFloat(KEY_PLAYBACK_SPEED, 1f)

    /**
     * getPlaybackSpeed returns 1, normal speed, when nothing was saved.
     */
    fun setPlaybackSpeed(speed: Float) {
        prefs.edit().putFloat(KEY_PLAYBACK_SPEED, speed).apply()
    }

    // ---------------- 管理员 ----------------

    fun isHideAdminLogs(): Boolean = prefs.getBoolean(KEY_HIDE_ADMIN_LOGS, false)

    /**
     * getter returns false when never set.
     */
    fun setHideAdminLogs(hide: Boolean) {
        prefs.edit().putBoolean(KEY_HIDE_ADMIN_LOGS, hide).apply()
    }

    /** 用户卡片的自定义顺序（用户 id 列表）；未保存时为空。 */
    fun getAdminUserOrder(): List<String> {
        // The order is stored as a JSON array string; JSONArray throws if the stored text is not a
        // valid array.
        val raw = prefs.getString(KEY_ADMIN_USER_ORDER, null) ?: return emptyList()
        val array = JSONArray(raw)
        return List(array.length()) { array.getString(it) }
    }

    /**
     * List order is kept, e.g. ["7", "3"] is stored as the text ["7","3"] and read back in the
     * same order.
     */
    fun saveAdminUserOrder(userIds: List<String>) {
        prefs.edit().putString(KEY_ADMIN_USER_ORDER, JSONArray(userIds).toString()).apply()
    }

    // ---------------- NAS ----------------

    /** 上次得知的 NAS 根目录；从未保存时为 null。 */
    fun getNasRoot(): String? = prefs.getString(KEY_NAS_ROOT, null)

    fun saveNasRoot(root: String) {
        prefs.edit().putString(KEY_NAS_ROOT, root).apply()
    }

    /**
     * The total-files key marks that stats were saved, since saveNasSyncStats writes all of them
     * together; a saved total of 0 still counts.
     */
    fun hasNasSyncStats(): Boolean = prefs.contains(KEY_NAS_TOTAL_FILES)

    fun getNasTotalFiles(): Int = prefs.getInt(KEY_NAS_TOTAL_FILES, 0)

    fun getNasStatsVideo(): Int = prefs.getInt(KEY_NAS_STATS_VIDEO, 0)

    fun getNasStatsImage(): Int = prefs.getInt(KEY_NAS_STATS_IMAGE, 0)

    fun getNasStatsGif(): Int = prefs.getInt(KEY_NAS_STATS_GIF, 0)

    fun getNasStatsTxt(): Int = prefs.getInt(KEY_NAS_STATS_TXT, 0)

    fun getNasStatsOther(): Int = prefs.getInt(KEY_NAS_STATS_OTHER, 0)

    /**
     * Null when no scan time has been saved.
     */
    fun getNasScannedAt(): String? = prefs.getString(KEY_NAS_SCANNED_AT, null)

    fun saveNasSyncStats(
        totalFiles: Int,
        video: Int,
        image: Int,
        gif: Int,
        txt: Int,
        other: Int,
        scannedAt: String
    ) {
        // All seven values go into one apply, so hasNasSyncStats never reports a partial set.
        prefs.edit()
            .putInt(KEY_NAS_TOTAL_FILES, totalFiles)
            .putInt(KEY_NAS_STATS_VIDEO, video)
            .putInt(KEY_NAS_STATS_IMAGE, image)
            .putInt(KEY_NAS_STATS_GIF, gif)
            .putInt(KEY_NAS_STATS_TXT, txt)
            .putInt(KEY_NAS_STATS_OTHER, other)
            .putString(KEY_NAS_SCANNED_AT, scannedAt)
            .apply()
    }

    // ---------------- 测速 ----------------

    /** 上次测速的时间戳（毫秒）；未测过为 0。 */
    val speedTestTime: Long get() = prefs.getLong(KEY_SPEED_TEST_TIME, 0L)

    /** Speeds in MiB/s, total in MiB, duration in seconds. */
    val speedTestAvg: Float get() = prefs.getFloat(KEY_SPEED_TEST_AVG, 0f)

    /**
     * Like the other speed-test figures, 0 means no test has been saved.
     */
    val speedTestMax: Float get() = prefs.getFloat(KEY_SPEED_TEST_MAX, 0f)

    val speedTestMin: Float get() = prefs.getFloat(KEY_SPEED_TEST_MIN, 0f)

    val speedTestTotal: Float get() = prefs.getFloat(KEY_SPEED_TEST_TOTAL, 0f)

    val speedTestDuration: Float get() = prefs.getFloat(KEY_SPEED_TEST_DURATION, 0f)

    fun saveSpeedTestResult(
        timestampMs: Long,
        avgMb: Float,
        maxMb: Float,
        minMb: Float,
        totalMb: Float,
        durationSec: Float
    ) {
        // The timestamp and figures go into one apply, so speedTestTime always matches the stored
        // figures.
        prefs.edit()
            .putLong(KEY_SPEED_TEST_TIME, timestampMs)
            .putFloat(KEY_SPEED_TEST_AVG, avgMb)
            .putFloat(KEY_SPEED_TEST_MAX, maxMb)
            .putFloat(KEY_SPEED_TEST_MIN, minMb)
            .putFloat(KEY_SPEED_TEST_TOTAL, totalMb)
            .putFloat(KEY_SPEED_TEST_DURATION, durationSec)
            .apply()
    }

    /**
     * Keys for this class only; each constant names one stored value.
     */
    private companion object {
        const val PREFS_NAME = "xiaohuangyu_prefs"

        const val KEY_BASE_URL = "base_url"
        const val KEY_ACCESS_TOKEN = "access_token"
        const val KEY_REFRESH_TOKEN = "refresh_token"
        const val KEY_CACHED_USERNAME = "cached_username"
        const val KEY_CACHED_ROLE = "cached_role"
        const val KEY_APP_LOCK_PIN = "app_lock_pin"
        /**
         * The count under merit_count is valid only for the date stored beside it under
         * merit_date.
         */
        const val KEY_MERIT_DATE = "merit_date"
        const val KEY_MERIT_COUNT = "merit_count"
        const val KEY_WOODEN_FISH_SOUND = "wooden_fish_sound"
        const val KEY_PLAYBACK_SPEED = "playback_speed"
        const val KEY_HIDE_ADMIN_LOGS = "hide_admin_logs"
        const val KEY_ADMIN_USER_ORDER = "admin_user_order"
        const val KEY_NAS_ROOT = "nas_root"
        const val KEY_NAS_TOTAL_FILES = "nas_total_files"
        const val KEY_NAS_STATS_VIDEO = "nas_stats_video"
        const val KEY_NAS_STATS_IMAGE = "nas_stats_image"
        const val KEY_NAS_STATS_GIF = "nas_stats_gif"
        const val KEY_NAS_STATS_TXT = "nas_stats_txt"
        const val KEY_NAS_STATS_OTHER = "nas_stats_other"
        const val KEY_NAS_SCANNED_AT = "nas_scanned_at"
        const val KEY_SPEED_TEST_TIME = "speed_test_time"
        const val KEY_SPEED_TEST_AVG = "speed_test_avg"
        const val KEY_SPEED_TEST_MAX = "speed_test_max"
        const val KEY_SPEED_TEST_MIN = "speed_test_min"
        const val KEY_SPEED_TEST_TOTAL = "speed_test_total"
        const val KEY_SPEED_TEST_DURATION = "speed_test_duration"
    }
}
