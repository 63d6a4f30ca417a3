package com.example.data

import android.content.Context
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AdminRepository(private val context: Context) {

    companion object {
        @Volatile
        private var INSTANCE: AdminRepository? = null

        fun getInstance(context: Context): AdminRepository {
            return INSTANCE ?: synchronized(this) {
                // The application context is stored so that the process-wide instance never holds
                // on to an Activity. The second null check inside the lock stops two threads that
                // both saw null from building two instances.
                INSTANCE ?: AdminRepository(context.applicationContext).also { INSTANCE = it }
            }
        }
    }

    suspend fun fetchFavoriteLogsPaged(
        userId: String?,
        page: Int,
        size: Int
    ): Result<AdminLogPage<AdminFavoriteLog>> = withContext(Dispatchers.IO) {
        try {
            val bodyStr = favoriteBodyStr()
            val responseBodyStr = requestLogPageBody("favorite", userId, page, size, bodyStr)
                ?: return@withContext Result.failure(Exception("加载失败，请重试"))
            // A null body is reported as a failure, but a blank body is a successful empty single
            // page with remotePaged=false.
            if (responseBodyStr.isBlank()) return@withContext Result.success(
                AdminLogPage(items = emptyList(), total = 0, page = 1, size = size, totalPages = 1, remotePaged = false)
            )

            val dataArr =
                extractJsonArray(responseBodyStr, listOf("data", "logs", "list", "items", "records"))
            val logs = ArrayList<AdminFavoriteLog>()
            for (i in 0 until dataArr.length()) {
                // Entries that are not JSON objects are skipped and do not stop the loop.
                val itemObj = dataArr.optJSONObject(i) ?: continue
                // The fallback id comes from the array index, so it is unique only within one
                // response and can repeat on other pages.
                val logId =
                    optAnyString(itemObj, "id", "_id", "log_id", "logId") ?: "fav_log_$i"
                val user = parseUserRef(itemObj)
                val media = parseMediaRef(itemObj)
                val rawTime = optAnyString(
                    itemObj,
                    "favorite_time",
                    "favoriteTime",
                    "favorited_at",
                    "favoritedAt",
                    "created_at",
                    "createdAt",
                    "time",
                    "timestamp"
                )
                val formattedTime = AdminFormatUtils.rawDateTime(rawTime)
                val timestamp = AdminFormatUtils.parseTimestamp(rawTime)
                logs.add(
                    AdminFavoriteLog(
                        id = logId,
                        username = user.username,
                        favoriteProduct = media.name,
                        favoriteTime = formattedTime,
                        timestamp = timestamp,
                        favoriteProductId = media.mediaId,
                        userId = user.userId,
                        remark = user.remark
                    )
                )
            }
            // Logs are sorted newest first before buildLogPage receives them.
            logs.sortByDescending { it.timestamp }
            val pageResult = buildLogPage(responseBodyStr, logs, page, size)
            Log.d(
                "AdminRepository",
                "日志分页结果: total=${pageResult.total}, 本页 ${pageResult.items.size} 条, 第 ${pageResult.page}/${pageResult.totalPages} 页, remotePaged=${pageResult.remotePaged}"
            )
            Result.success(pageResult)
        } catch (e: Exception) {
            // The caller only gets the generic message, so the real cause is recorded only in this
            // log.
            Log.e("AdminRepository", "fetchFavoriteLogs error: ${e.message}", e)
            Result.failure(Exception("加载失败，请重试"))
        }
    }

    /**
     * 加载收藏日志 (内部以 page=1, size=0 调用 [fetchFavoriteLogsPaged])。
     */
    suspend fun fetchFavoriteLogs(userId: String? = null): Result<List<AdminFavoriteLog>> {
        val paged = fetchFavoriteLogsPaged(userId, page = 1, size = 0)
        return if (paged.isSuccess) {
            Result.success(paged.getOrThrow().items)
        } else {
            // The `!!` cannot throw here, because a failed Result always carries its exception.
            Result.failure(paged.exceptionOrNull()!!)
        }
    }

    private class UserRef(
        val userId: String,
        val username: String,
        val remark: String?
    )

    private class MediaRef(val mediaId: String, val name: String)
}
