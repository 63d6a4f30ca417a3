/*
 * Reports media views and watch time to a server through ApiClient's apiService, and fetches,
 * deletes and clears the stored history. Reports are fire-and-forget launches on an IO scope with
 * a SupervisorJob, so one failing launch does not cancel the others. The fetch, delete and clear
 * calls suspend and return a Result instead. Two in-memory maps tie the report paths together:
 * lastOpenedAtMs throttles open reports per mediaId for five minutes, and reportedMediaIds lets
 * the playback-threshold report fire once per id until it is reset. fetchHistory accepts several
 * JSON shapes and field spellings and maps each entry to a MediaFileItem.
 */
package com.example.data

import android.content.Context
import android.util.Log
import com.example.data.remote.ApiClient
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 观看历史仓库：上报观看历史与播放时长，获取、删除、清空观看历史
 *
 * 触发方式：
 * 1. reportMediaOpened — 打开媒体时上报，同一 mediaId 5 分钟内不重复上报；上报失败则撤销节流记录。
 * 2. checkAndReportHistory — 播放达到 3s 后上报，同一 mediaId 在会话内只上报一次，成功后记入节流时间。
 */
class HistoryRepository private constructor(private val context: Context) {

    companion object {
        private const val TAG = "HistoryRepository"
        private const val POSITION_NOT_AVAILABLE = -1L

        /**
         * Double-checked locking: the unlocked read is the fast path, and the re-check inside
         * synchronized ensures concurrent first calls build only one instance; later calls get
         * that instance whatever context they pass.
         */
        @Volatile
        private var instance: HistoryRepository? = null

        fun getInstance(context: Context): HistoryRepository =
            instance ?: synchronized(this) {
                // The application context is kept, not the caller's context, because the singleton
                // outlives any single screen.
                instance ?: HistoryRepository(context.applicationContext).also { instance = it }
            }

        /** 5 分钟内不重复上报同一个 mediaId */
        private const val OPEN_REPORT_INTERVAL_MS = 5L * 60L * 1000L
    }

    private val apiClient = ApiClient.getInstance(context)
    /**
     * Both report methods launch here without awaiting, so callers return at once and learn
     * nothing about the outcome except through the logs.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /** 已处理的 mediaId（防止重复上报），进程内有效 */
    private val reportedMediaIds = ConcurrentHashMap.newKeySet<String>()

    /** 最近一次提交上报的时间（毫秒），用于节流 */
    private val lastOpenedAtMs = ConcurrentHashMap<String, Long>()

    /**
     * 打开媒体时上报观看历史
     *
     * 与播放时长阈值无关。
     *
     * @param mediaId 媒体ID
     */
    fun reportMediaOpened(mediaId: String) {
        // Blank ids are dropped silently and leave the throttle map untouched.
        if (mediaId.isBlank()) return
        val now = System.currentTimeMillis()
        val last = lastOpenedAtMs[mediaId]
        // Example: with a last report at 0 ms, a call at 240000 ms is skipped (240000 < 300000),
        // while a call at 300000 ms goes ahead.
        if (last != null && now - last < OPEN_REPORT_INTERVAL_MS) {
            Log.d(TAG, "跳过重复上报（${OPEN_REPORT_INTERVAL_MS / 60_000} 分钟内已报过）: $mediaId")
            return
        }
        // The stamp is written before the request starts, so a second open while the first request
        // is in flight is throttled too.
        lastOpenedAtMs[mediaId] = now
        scope.launch {
            Log.d(TAG, "Reporting history on open for mediaId: $mediaId")
            val ok = reportHistoryInternal(mediaId)
            // The two-argument remove clears the entry only if it still holds this call's stamp,
            // so a newer stamp written meanwhile survives.
            if (!ok) {
                // 失败不要把节流时间「永远占住」，否则后续无法再试
                lastOpenedAtMs.remove(mediaId, now)
            }
        }
    }

    /**
     * 上报播放累计时长到服务端（累加）
     *
     * @param mediaId 媒体ID
     * @param deltaSeconds 本次增量秒数
     * @param positionSeconds 当前断点播放位置（秒），用于断点续播，-1 表示不传；与 deltaSeconds 同时提交
     */
    fun reportProgress(mediaId: String, deltaSeconds: Long, positionSeconds: Long = POSITION_NOT_AVAILABLE) {
        // A zero or negative delta sends nothing, because the server adds each delta to a running
        // total.
        if (mediaId.isBlank() || deltaSeconds <= 0) return
        scope.launch {
            try {
                val body = mutableMapOf<String, Any>(
                    "mediaId" to mediaIdToJsonValue(mediaId),
                    "duration" to deltaSeconds
                )
                // Position is sent only when it is 0 or more: 0 > -1 is sent, but the -1 sentinel
                // is omitted.
                if (positionSeconds > POSITION_NOT_AVAILABLE) body["position"] = positionSeconds
                val response = apiClient.apiService.reportMediaProgress(body)
                if (response.isSuccessful) {
                    Log.d(TAG, "上报时长成功: mediaId=$mediaId, +${deltaSeconds}s, pos=${positionSeconds}s")
                } else {
                    Log.w(TAG, "上报时长失败 HTTP ${response.code()}: mediaId=$mediaId, +${deltaSeconds}s")
                }
            } catch (t: Throwable) {
                Log.w(TAG, "上报时长异常: mediaId=$mediaId, ${t.message}")
            }
        }
    }

    /**
     * 播放时检查并上报观看历史（播放达到阈值后上报）
     *
     * @param mediaId 媒体ID
     * @param positionMs 当前播放位置（毫秒）
     */
    fun checkAndReportHistory(mediaId: String, positionMs: Long) {
        // Example: at positionMs 2999 nothing happens, and at 3000 the report proceeds.
        if (mediaId.isBlank() || positionMs < 3000) return // 至少播放3秒
        
        // 防止重复上报
        if (!reportedMediaIds.add(mediaId)) return
        
        scope.launch {
            val ok = reportHistoryInternal(mediaId)
            if (ok) {
                // On success the open throttle is stamped as well, so reportMediaOpened skips this
                // id for the next five minutes.
                lastOpenedAtMs[mediaId] = System.currentTimeMillis()
            }
        }
    }

    /**
     * 重置上报标记（用于重新播放时）
     */
    fun resetReported(mediaId: String) {
        // Clears only the once-per-session mark; any open-throttle stamp in lastOpenedAtMs stays
        // in force.
        reportedMediaIds.remove(mediaId)
    }

    /**
     * 重置整个会话的上报记录
     */
    fun resetReportedSession() {
        reportedMediaIds.clear()
    }

    /**
     * Collapses every outcome to a Boolean: true only for a successful HTTP status, and false for
     * error statuses and thrown exceptions alike.
     */
    private suspend fun reportHistoryInternal(mediaId: String): Boolean {
        return try {
            Log.d(TAG, "Reporting view history for mediaId: $mediaId")
            val body = mapOf("mediaId" to mediaIdToJsonValue(mediaId))
            val response = apiClient.apiService.reportHistory(body)
            if (response.isSuccessful) {
                Log.d(TAG, "Successfully reported history for $mediaId")
                true
            } else {
                Log.w(TAG, "Report history failed HTTP ${response.code()}: ${response.errorBody()?.string()}")
                false
            }
        } catch (t: Throwable) {
            Log.w(TAG, "Report history exception for $mediaId: ${t.message}")
            false
        }
    }

    /**
     * 获取观看历史列表
     * 从接口拿到的原始 JSON 原样解析（兼容对象/数组、mediaId/title/size/duration/position 等字段）
     */
    suspend fun fetchHistory(): Result<List<MediaFileItem>> = withContext(Dispatchers.IO) {
        try {
            val response = apiClient.apiService.getHistory()
            // A successful status with a null body takes the failure branch, reporting its code.
            if (response.isSuccessful && response.body() != null) {
                val raw = response.body()!!.string()
                Log.d(TAG, "fetchHistory response length: ${raw.length}")
                val list = parseHistoryList(raw)
                Result.success(list)
            } else {
                val code = response.code()
                val errText = response.errorBody()?.string()?.trim().orEmpty()
                Log.w(TAG, "fetchHistory failed HTTP $code: $errText")
                // The error text is cut to 300 characters, and a fixed message replaces an empty
                // body.
                val msg = errText.take(300).ifEmpty { "服务端无响应内容" }
                Result.failure(Exception("HTTP $code · $msg"))
            }
        } catch (t: Throwable) {
            Log.e(TAG, "fetchHistory exception: ${t.message}", t)
            Result.failure(t)
        }
    }

    /**
     * 删除单条观看历史
     */
    suspend fun deleteHistory(id: String): Result<Unit> = withContext(Dispatchers.IO) {
        // Rejects a blank id before any request is made.
        if (id.isBlank()) return@withContext Result.failure(IllegalArgumentException("id is empty"))
        try {
            val response = apiClient.apiService.deleteHistory(id)
            if (response.isSuccessful) {
                Log.d(TAG, "deleteHistory success for $id")
                Result.success(Unit)
            } else {
                val code = response.code()
                val errText = response.errorBody()?.string().orEmpty()
                Log.w(TAG, "deleteHistory failed HTTP $code: $errText")
                Result.failure(Exception("HTTP $code $errText"))
            }
        } catch (t: Throwable) {
            Log.e(TAG, "deleteHistory exception: ${t.message}", t)
            Result.failure(t)
        }
    }

    /** 清空全部观看历史 */
    suspend fun clearAllHistory(): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val response = apiClient.apiService.clearAllHistory()
            if (response.isSuccessful) {
                Log.d(TAG, "clearAllHistory success")
                Result.success(Unit)
            } else {
                val code = response.code()
                val errText = response.errorBody()?.string().orEmpty()
                Log.w(TAG, "clearAllHistory failed HTTP $code: $errText")
                Result.failure(Exception("HTTP $code $errText"))
            }
        } catch (t: Throwable) {
            Log.e(TAG, "clearAllHistory exception: ${t.message}", t)
            Result.failure(t)
        }
    }

    /**
     * Returns an empty list for blank text, text that starts with neither bracket, or an object
     * with no recognised array. A parse error is logged and whatever was collected so far is
     * returned.
     */
    private fun parseHistoryList(rawJson: String): List<MediaFileItem> {
        val out = mutableListOf<MediaFileItem>()
        val trimmed = rawJson.trim()
        if (trimmed.isEmpty()) return out

        try {
            when {
                trimmed.startsWith("[") -> {
                    extractItemsFromArray(org.json.JSONArray(trimmed), out)
                }
                trimmed.startsWith("{") -> {
                    val root = org.json.JSONObject(trimmed)
                    // Keys are tried in the order data, list, items, history, and the first whose
                    // value is an array wins.
                    val arr = when {
                        root.has("data") && root.get("data") is org.json.JSONArray -> root.getJSONArray("data")
                        root.has("list") && root.get("list") is org.json.JSONArray -> root.getJSONArray("list")
                        root.has("items") && root.get("items") is org.json.JSONArray -> root.getJSONArray("items")
                        root.has("history") && root.get("history") is org.json.JSONArray -> root.getJSONArray("history")
                        else -> null
                    }
                    if (arr != null) {
                        extractItemsFromArray(arr, out)
                    } else if (root.has("data") && root.get("data") is org.json.JSONObject) {
                        val data = root.getJSONObject("data")
                        val inner = when {
                            data.has("list") && data.get("list") is org.json.JSONArray -> data.getJSONArray("list")
                            data.has("items") && data.get("items") is org.json.JSONArray -> data.getJSONArray("items")
                            data.has("history") && data.get("history") is org.json.JSONArray -> data.getJSONArray("history")
                            else -> null
                        }
                        if (inner != null) extractItemsFromArray(inner, out)
                    }
                }
                else -> {}
            }
        } catch (e: Exception) {
            Log.w(TAG, "parseHistoryList error: ${e.message}", e)
        }
        return out
    }

    private fun extractItemsFromArray(arr: org.json.JSONArray, out: MutableList<MediaFileItem>) {
        for (i in 0 until arr.length()) {
            // Array elements that are not objects are skipped.
            val entry = arr.optJSONObject(i) ?: continue
            val media = entry.optJSONObject("Media") ?: entry.optJSONObject("media")
            // Entries with no usable id are dropped. Example: {"ID":"7","MediaID":"42"} gives
            // mediaId 42 and historyId 7, while an entry holding only {"id":"7"} uses 7 for both.
            val mediaId = firstNonBlankString(entry, "MediaID", "mediaId", "media_id", "MediaId", "id", "ID", "file_id", "FileID")
            if (mediaId.isBlank()) continue
            val historyId = firstNonBlankString(entry, "ID", "id", "HistoryID", "history_id").ifBlank { null }
            // The nested Media object is checked first, then the entry itself, and the default
            // label is used last.
            val title = firstNonBlankString(media, "Name", "name", "FileName", "fileName", "file_name", "title", "Title")
                .ifBlank { firstNonBlankString(entry, "Name", "name", "title", "Title", "FileName", "fileName", "file_name") }
                .ifEmpty { "媒体文件" }
            // The default is applied again in case sanitising leaves the title empty.
            val safeTitle = sanitizeMediaText(title).ifEmpty { "媒体文件" }
            val path = firstNonBlankString(media, "Path", "path", "Url", "url")
                .ifBlank { firstNonBlankString(entry, "Path", "path", "LocalPath", "localPath", "Url", "url") }
            // A zero size from Media falls through to the entry's own size fields.
            val sizeLong = firstNonZeroLong(media, "Size", "size", "TotalSize", "totalSize")
                .takeIf { it != 0L } ?: firstNonZeroLong(entry, "Size", "size", "TotalSize", "totalSize")
            val type = firstNonBlankString(media, "Type", "type").ifBlank { firstNonBlankString(entry, "Type", "type") }
                .ifEmpty { "video" }
            // Duration and position are read only from the entry, never from Media, and a missing
            // value becomes 0.
            val duration = firstNonZeroLong(entry, "Duration", "duration")
            val position = firstNonZeroLong(entry, "Position", "position")
            // Falls back from watched time to updated time to created time, trying the spellings
            // of each in turn.
            val watchedAt = parseTimestampToEpochMs(
                firstNonBlankString(
                    entry,
                    "WatchedAt", "watchedAt", "watched_at",
                    "UpdatedAt", "updatedAt", "updated_at",
                    "CreatedAt", "createdAt", "created_at"
                )
            )
            val status = firstNonBlankString(media, "Status", "status").ifBlank { firstNonBlankString(entry, "Status", "status") }.ifBlank { null }
            out.add(
                MediaFileItem(
                    id = mediaId,
                    name = safeTitle,
                    path = path,
                    type = type,
                    sizeBytes = sizeLong,
                    formattedSize = formatFileSize(sizeLong),
                    watchedAtEpochMs = watchedAt,
                    watchDurationSeconds = duration,
                    watchPositionSeconds = position,
                    historyId = historyId,
                    status = status?.ifBlank { null }
                )
            )
        }
    }

    /**
     * Returns "" when the object is null or every key is missing, JSON null, blank, or the literal
     * text "null". optString turns numbers into text, so a numeric id 42 becomes "42".
     */
    private fun firstNonBlankString(obj: org.json.JSONObject?, vararg keys: String): String {
        if (obj == null) return ""
        for (k in keys) {
            if (!obj.has(k) || obj.isNull(k)) continue
            val raw = obj.optString(k, "").trim()
            if (raw.isNotEmpty() && raw != "null") return raw
        }
        return ""
    }

    /**
     * optLong also reads numeric strings, and unparseable values become the 0 fallback. A zero
     * counts as absent, so {"Size":0,"size":1024} yields 1024.
     */
    private fun firstNonZeroLong(obj: org.json.JSONObject?, vararg keys: String): Long {
        if (obj == null) return 0L
        for (k in keys) {
            if (!obj.has(k) || obj.isNull(k)) continue
            val v = obj.optLong(k, 0L)
            if (v != 0L) return v
        }
        return 0L
    }
}
