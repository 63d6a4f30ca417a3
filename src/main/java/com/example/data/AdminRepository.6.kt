package com.example.data

import android.content.Context
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class AdminRepository(private val context: Context) {

    companion object {
        @Volatile
        private var INSTANCE: AdminRepository? = null

        fun getInstance(context: Context): AdminRepository {
            // Double-checked locking: @Volatile makes a finished instance visible to other
            // threads, and the second null check inside the lock stops two racing callers from
            // each creating one.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: run {
                    // Keeps only the application context, so the singleton never holds an
                    // Activity.
                    val instance = AdminRepository(context.applicationContext)
                    INSTANCE = instance
                    instance
                }
            }
        }
    }

    // 日志条目里的用户信息
    private class UserRef(val userId: String, val username: String, val remark: String?)

    /**
     * 分页获取搜索日志。[page] 从 1 起；[size]==0（或缺省）表示拉全部。
     */
    suspend fun fetchSearchLogsPaged(
        userId: String? = null, page: Int = 1, size: Int = 0
    ): Result<AdminLogPage<AdminSearchLog>> = withContext(Dispatchers.IO) {
        try {
            val body = requestLogPageBody("search", userId, page, size, { reqBody -> reqBody.toString() })
                ?: return@withContext Result.failure(Exception("加载失败，请重试"))
            // A blank body is an empty successful page, not an error.
            if (body.isBlank()) return@withContext Result.success(AdminLogPage(emptyList(), 0, 1, size, 1, false))
            val rootArray = extractJsonArray(body, listOf("data", "logs", "list", "items", "records"))

            val logs = mutableListOf<AdminSearchLog>()
            for (i in 0 until rootArray.length()) {
                val itemObj = rootArray.optJSONObject(i) ?: continue
                // The fallback id is the position in this response, so it is unique only within
                // one page.
                val id = optAnyString(itemObj, "id", "_id", "log_id", "logId") ?: "search_log_$i"
                val userRef = parseUserRef(itemObj)
                val keyword = optAnyString(itemObj, "keyword", "keywords", "query", "search_query", "searchQuery", "search_keyword", "searchKeyword", "content", "word") ?: "未知关键词"
                val rawTimeStr = optAnyString(itemObj, "search_time", "searchTime", "searched_at", "searchedAt", "created_at", "createdAt", "time", "timestamp")
                val formattedTime = AdminFormatUtils.rawDateTime(rawTimeStr)
                val timeMillis = AdminFormatUtils.parseTimestamp(rawTimeStr)

                // 取第一个存在且非负的结果数，否则为 -1
                var resultCount = -1
                // The first key that is present, not null and non-negative wins. optInt returns -1
                // for a non-numeric value, so that key is skipped.
                val possibleCountKeys = listOf("result_count", "resultCount", "results", "count", "total")
                for (key in possibleCountKeys) {
                    if (itemObj.has(key) && !itemObj.isNull(key)) {
                        val cnt = itemObj.optInt(key, -1)
                        if (cnt >= 0) { resultCount = cnt; break }
                    }
                }
                logs.add(AdminSearchLog(id, userRef.username, keyword, formattedTime, timeMillis, resultCount, userRef.userId, userRef.remark))
            }
            // Sorts newest first before paging. Entries whose time did not parse keep whatever
            // timestamp parseTimestamp gave them and sort by it like any other.
            logs.sortByDescending { it.timestamp }
            buildLogPage(body, logs, page, size).also {
                Log.d("AdminRepository", "日志分页结果: total=${it.total}, 本页 ${it.items.size} 条, 第 ${it.page}/${it.totalPages} 页, remotePaged=${it.remotePaged}")
            }.let { Result.success(it) }
        } catch (e: Exception) {
            // The real cause is only logged. Callers always get the same generic message.
            Log.e("AdminRepository", "fetchSearchLogs error: ${e.message}", e)
            Result.failure(Exception("加载失败，请重试"))
        }
    }

    // 不分页，返回全部
    suspend fun fetchSearchLogs(userId: String? = null): Result<List<AdminSearchLog>> {
        // Size 0 asks for everything, so the single page's items are the full list.
        return fetchSearchLogsPaged(userId, 1, 0).map { it.items }
    }

    // 获取下载日志（按用户过滤 + 分页）
    suspend fun fetchDownloadLogsPaged(
        userId: String? = null,
        page: Int = 1,
        size: Int = 0
    ): Result<AdminLogPage<AdminDownloadLog>> = withContext(Dispatchers.IO) {
        try {
            val body = requestLogPageBody("download", userId, page, size, { reqBody -> reqBody.toString() })
                ?: return@withContext Result.failure(Exception("加载失败，请重试"))
            if (body.isBlank()) return@withContext Result.success(AdminLogPage(emptyList(), 0, 1, size, 1, false))
            val rootArray = extractJsonArray(body, listOf("data", "logs", "list", "items", "records"))

            val result = mutableListOf<AdminDownloadLog>()
            for (i in 0 until rootArray.length()) {
                val itemObj = rootArray.optJSONObject(i) ?: continue
                // The fallback id gets a different prefix from search logs, so the two kinds never
                // share a generated id.
                val id = optAnyString(itemObj, "id", "_id", "log_id", "logId") ?: "dw_$i"
                val userRef = parseUserRef(itemObj)
                val filename = optAnyString(itemObj, "filename", "file_name", "fileName", "name", "chapter_name", "chapterName", "title")!!
                val novel = optAnyString(itemObj, "novel", "novel_title", "novelTitle", "book_name", "bookName", "bookTitle", "source_novel", "sourceNovel")!!

                val rawTimeStr = optAnyString(itemObj, "downloaded_at", "downloadedAt", "download_time", "downloadTime", "created_at", "createdAt", "time", "timestamp")
                val formattedTime = AdminFormatUtils.rawDateTime(rawTimeStr)
                val timeMillis = AdminFormatUtils.parseTimestamp(rawTimeStr)
                result.add(AdminDownloadLog(id, userRef.username, filename, novel, formattedTime, timeMillis, userRef.userId, userRef.remark))
            }
            result.sortByDescending { it.timestamp }
            buildLogPage(body, result, page, size).also {
                Log.d("AdminRepository", "下载日志分页结果: total=${it.total}, 本页 ${it.items.size} 条, 第 ${it.page}/${it.totalPages} 页, remotePaged=${it.remotePaged}")
            }.let { Result.success(it) }
        } catch (e: Exception) {
            Log.e("AdminRepository", "fetchDownloadLogs error", e)
            Result.failure(Exception("加载失败，请重试"))
        }
    }

    suspend fun fetchDownloadLogs(userId: String? = null): Result<List<AdminDownloadLog>> {
        return fetchDownloadLogsPaged(userId, 1, 0).map { it.items }
    }

    // 更新用户备注
    suspend fun updateUserRemark(userId: String, remark: String): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val reqBody = JSONObject().put("remark", remark).toString()
            val request = Request.Builder()
                .url(buildAdminUrl("users", userId))
                .put(reqBody.toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()

            ApiClient.client.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext Result.failure(Exception("更新备注失败：HTTP ${resp.code}"))
                Result.success(Unit)
            }
        } catch (e: Exception) {
            // Unlike the log fetches, the original exception is passed through unchanged.
            Result.failure(e)
        }
    }

}
