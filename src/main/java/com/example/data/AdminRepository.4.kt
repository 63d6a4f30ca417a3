package com.example.data

import android.content.Context
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AdminRepository(context: Context) {

    private class UserRef(val userId: String, val username: String, val remark: String?)
    private class MediaRef(val mediaId: String, val name: String)

    companion object {
        @Volatile
        private var INSTANCE: AdminRepository? = null

        fun getInstance(context: Context): AdminRepository {
            return INSTANCE ?: synchronized(this) {
                // Holds the application context so the singleton does not retain an Activity.
                INSTANCE ?: AdminRepository(context.applicationContext).also { INSTANCE = it }
            }
        }
    }

    suspend fun fetchLoginLogs(userId: String? = null): Result<List<AdminLoginLog>> {
        // Page 1 with size 0; the paging metadata is dropped and only the items are returned.
        val res = fetchLoginLogsPaged(userId, 1, 0)
        return if (res.isSuccess) Result.success(res.getOrThrow().items) else Result.failure(res.exceptionOrNull()!!)
    }

    suspend fun fetchMediaLogsPaged(
        userId: String? = null,
        page: Int = 1,
        size: Int = 0,
        sort: String? = null
    ): Result<AdminLogPage<AdminMediaLog>> = withContext(Dispatchers.IO) {
        try {
            val json = requestLogPageBody(
                "media",
                userId,
                page,
                size,
                { item -> parseUserRef(item).userId },
                { item -> parseMediaRef(item).mediaId },
                sort
            ) ?: return@withContext Result.failure(Exception("加载失败，请重试"))

            Log.d("AdminRepository", "fetchMediaLogs raw response length: ${json.length}")
            // A blank body gives an empty page 1 of 1 that keeps the requested size.
            if (json.isBlank()) {
                return@withContext Result.success(
                    AdminLogPage(emptyList(), 0, 1, size, 1, false)
                )
            }

            val jsonArray = extractJsonArray(json, listOf("data", "logs", "history", "records", "list", "items"))

            val result = mutableListOf<AdminMediaLog>()
            for (i in 0 until jsonArray.length()) {
                // Non-object entries are skipped, but they still consume an index.
                val itemObj = jsonArray.optJSONObject(i) ?: continue
                // The fallback id uses the array index, so it is unique only within one response.
                val logId = optAnyString(itemObj, "id", "_id", "log_id", "logId") ?: "media_log_${i}"
                val userRef = parseUserRef(itemObj)
                val mediaRef = parseMediaRef(itemObj)
                // Keys are tried in this order and the first present one is used.
                val rawTime = optAnyString(
                    itemObj,
                    "played_at", "playedAt",
                    "view_time", "viewTime",
                    "watched_at", "watchedAt",
                    "updated_at", "updatedAt",
                    "created_at", "createdAt",
                    "time", "timestamp"
                )
                val timeFormatted = AdminFormatUtils.rawDateTime(rawTime)
                val epochSeconds = AdminFormatUtils.parseTimestamp(rawTime)
                // First key present wins; a JSON null value is JSONObject.NULL, not null, so it
                // stops the chain.
                val durationRaw = itemObj.opt("duration")
                    ?: itemObj.opt("watch_duration")
                    ?: itemObj.opt("watchDuration")
                    ?: itemObj.opt("duration_seconds")
                    ?: itemObj.opt("play_time")
                val durationStr = AdminFormatUtils.formatDuration(durationRaw)

                result.add(AdminMediaLog(
                    id = logId,
                    username = userRef.username,
                    mediaName = mediaRef.name,
                    watchTime = timeFormatted,
                    duration = durationStr,
                    viewTimestamp = epochSeconds,
                    mediaId = mediaRef.mediaId,
                    userId = userRef.userId,
                    remark = userRef.remark
                ))
            }
            // Newest first, ordered by re-parsing the formatted watch time rather than
            // viewTimestamp; a single item needs no sort.
            if (result.size > 1) result.sortByDescending { AdminFormatUtils.parseTimestamp(it.watchTime) }
            
            val pageResult = buildLogPage(json, result, page, size)
            Log.d("AdminRepository", "日志分页结果: total=${pageResult.total}, 本页 ${pageResult.items.size} 条, 第 ${pageResult.page}/${pageResult.totalPages} 页, remotePaged=${pageResult.remotePaged}")

            Result.success(pageResult)
        } catch (e: Exception) {
            Log.e("AdminRepository", "fetchMediaLogs error: ${e.message}", e)
            Result.failure(Exception("加载失败，请重试"))
        }
    }

    suspend fun fetchMediaLogs(userId: String? = null): Result<List<AdminMediaLog>> {
        val res = fetchMediaLogsPaged(userId, 1, 0)
        // A failed Result always carries an exception, so the !! holds.
        return if (res.isSuccess) Result.success(res.getOrThrow().items) else Result.failure(res.exceptionOrNull()!!)
    }

}
