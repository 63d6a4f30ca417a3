package com.example.data

import android.content.Context

import com.example.data.remote.ApiClient

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Repository for admin user operations. Keep one shared instance, obtained through getInstance.
 */
class AdminRepository(private val context: Context) {

    private val apiClient = ApiClient.getInstance(context)

    /**
     * 用户对象内存缓存
     */
    private val cachedUsers = ConcurrentHashMap<String, AdminUser>()

    companion object {
        @Volatile
        private var INSTANCE: AdminRepository? = null

        fun getInstance(context: Context): AdminRepository {
            // Double-checked locking: the volatile read skips the lock once the instance is set,
            // and the second check inside the lock stops two threads from each creating an
            // instance.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: run {
                    // Holds the application context, so the singleton does not keep an Activity
                    // alive.
                    val instance = AdminRepository(context.applicationContext)
                    INSTANCE = instance
                    instance
                }
            }
        }
    }

    /**
     * 删除用户
     * @param userId 用户 ID 或用户名（从 cachedUsers 查找真实 ID）
     */
    suspend fun deleteUser(userId: String): Result<String> = withContext(Dispatchers.IO) {
        try {
            // Direct key lookup comes first. Otherwise every cached user is scanned for a matching
            // id or username.
            var user = cachedUsers[userId]
            if (user == null) {
                user = cachedUsers.values.firstOrNull { it.id == userId || it.username == userId }
            }

                // 找不到缓存用户时直接使用传入的 userId
                val targetId = user?.id ?: userId
                android.util.Log.d("AdminRepository", "deleteUser: DELETE /api/admin/users/$targetId")

                val response = apiClient.apiService.deleteUser(targetId)

                // 若失败且用户名与目标 ID 不同，用用户名重试一次
                var finalResponse = response
                // Retries only when the user was found in the cache. The retry result replaces the
                // first response only if it succeeds, so a failure always reports the first
                // response's code.
                if (!response.isSuccessful && user != null && user!!.username != targetId) {
                    val retryResponse = apiClient.apiService.deleteUser(user!!.username)
                    if (retryResponse.isSuccessful) finalResponse = retryResponse
                }

                // A response body can be read only once. It falls back to "" when there is no
                // success body.
                val body = finalResponse.body()?.string() ?: ""
                if (finalResponse.isSuccessful) {
                    // The cache may be keyed by the passed value, the id or the username, so all
                    // three entries are removed.
                    cachedUsers.remove(userId)
                    cachedUsers.remove(targetId)
                    if (user != null) {
                        cachedUsers.remove(user!!.username)
                    }
                    // 删除成功后，重新拉取用户列表，同步后端状态
                    runCatching { fetchUsers() }
                    Result.success(buildDeleteSummary(body))
                } else {
                    val errBody = finalResponse.errorBody()?.string() ?: ""
                    android.util.Log.w("AdminRepository", "deleteUser failed: HTTP ${finalResponse.code()}, body=$errBody")
                    // Uses the success body when the error body is blank.
                    val msg = extractServerMessage(errBody.ifBlank { body })
                    Result.failure(Exception(if (msg.isBlank()) "删除用户失败 (HTTP ${finalResponse.code()})" else msg))
                }
        } catch (e: Exception) {
            android.util.Log.e("AdminRepository", "deleteUser error: ${e.message}", e)
            // Callers get a generic message; the details are only in the log.
            Result.failure(Exception("删除失败，请稍后重试"))
        }
    }

    /** 从后端删除成功响应中提取 deleted_stats，生成人类可读摘要 */
    private fun buildDeleteSummary(body: String): String {
        return try {
            if (body.isBlank()) return "用户已删除，其所有相关数据已清除"
            val json = org.json.JSONObject(body)
            val data = json.optJSONObject("data")
            // Tries snake_case, then camelCase, at the top level first and then under "data".
            val stats = json.optJSONObject("deleted_stats")
                ?: json.optJSONObject("deletedStats")
                ?: data?.optJSONObject("deleted_stats")
                ?: data?.optJSONObject("deletedStats")
                ?: return "用户已删除，其所有相关数据已清除"
            if (stats.length() == 0) return "用户已删除，其所有相关数据已清除"

            val parts = mutableListOf<String>()
            var total = 0L

            // 后端 key -> 中文描述
            val labelMap = mapOf(
                "favorites"      to "收藏",
                "favorite"       to "收藏",
                "histories"      to "观看历史",
                "history"        to "观看历史",
                "play_logs"      to "播放日志",
                "playLogs"       to "播放日志",
                "login_logs"     to "登录日志",
                "loginLogs"      to "登录日志",
                "search_logs"    to "搜索日志",
                "searchLogs"     to "搜索日志",
                "downloads"      to "下载记录",
                "download_logs"  to "下载记录",
                "chat_messages"  to "聊天消息",
                "chatMessages"   to "聊天消息",
                "messages"       to "聊天消息",
                "devices"        to "设备记录",
                "locations"      to "定位记录",
                "tokens"         to "登录凭证"
            )
            val keys = stats.keys()
            while (keys.hasNext()) {
                val k = keys.next()
                // optInt 兼容 String 或 Number 类型
                val v = stats.optInt(k, 0)
                if (v > 0) {
                    total += v
                    // Unknown keys are shown as-is.
                    val label = labelMap[k] ?: k
                    parts.add("• $label：${v} 条")
                }
            }

            if (parts.isEmpty()) return "用户已删除，其所有相关数据已清除"

            "用户已删除\n清除了（共 ${total} 条）：\n" + parts.joinToString("\n")
        } catch (e: Exception) {
            android.util.Log.w("AdminRepository", "buildDeleteSummary failed: ${e.message}")
            "用户已删除，其所有相关数据已清除"
        }
    }

    /**
     * Never throws. Input that is malformed or not JSON yields an empty array. Listed keys win,
     * then any top-level array, then arrays inside wrapper objects.
     */
    private fun extractJsonArray(jsonStr: String, keys: List<String>): org.json.JSONArray {
        val trimmed = jsonStr.trim()
        if (trimmed.startsWith("[")) {
            return try { org.json.JSONArray(trimmed) } catch (e: Exception) { org.json.JSONArray() }
        }
        if (trimmed.startsWith("{")) {
            return try {
                val obj = org.json.JSONObject(trimmed)
                // 优先从已知 key 中查找
                for (key in keys) {
                    val arr = obj.optJSONArray(key)
                    if (arr != null) return arr
                }
                // 遍历所有 key，找到第一个 JSONArray 值
                val allKeys = obj.keys()
                while (allKeys.hasNext()) {
                    val key = allKeys.next()
                    val arr = obj.optJSONArray(key)
                    if (arr != null) return arr
                }
                // 常见的包装 key
                for (wrapKey in listOf("data", "result", "payload", "response", "body")) {
                    val wrapped = obj.optJSONObject(wrapKey)
                    if (wrapped != null) {
                        for (key in keys) {
                            val arr = wrapped.optJSONArray(key)
                            if (arr != null) return arr
                        }
                        val wrappedKeys = wrapped.keys()
                        while (wrappedKeys.hasNext()) {
                            val key = wrappedKeys.next()
                            val arr = wrapped.optJSONArray(key)
                            if (arr != null) return arr
                        }
                    }
                }
                org.json.JSONArray()
            } catch (e: Exception) { org.json.JSONArray() }
        }
        return org.json.JSONArray()
    }

}
