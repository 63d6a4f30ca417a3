package com.example.data

import android.content.Context
import android.util.Log
import com.example.data.remote.ApiClient
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 管理后台仓储：封装管理端 HTTP API 的请求与响应解析。
 */
class AdminRepository(context: Context) {

    private val apiClient = ApiClient.getInstance(context)

    companion object {
        @Volatile private var instance: AdminRepository? = null
        private const val TAG = "AdminRepository"

        fun getInstance(context: Context): AdminRepository {
            // Double-checked locking keeps one instance. The application context is held so that
            // no Activity is retained.
            return instance ?: synchronized(this) {
                instance ?: AdminRepository(context.applicationContext).also { instance = it }
            }
        }
    }

    /** 按 id 与用户名缓存已加载的用户，用于查找以及在响应缺少备注时沿用旧备注 */
    private val cachedUsers = ConcurrentHashMap<String, AdminUser>()

    @Volatile
    private var unifiedLogsPathAvailable = true

    private val logArrayKeys = listOf("data", "logs", "history", "records", "list", "items", "downloads")

    fun getUserById(userId: String): AdminUser? {
        val key = userId.trim()
        return cachedUsers[key]
            ?: cachedUsers.values.firstOrNull {
                it.id == key || it.username == key ||
                    it.id.equals(key, ignoreCase = true) ||
                    it.username.equals(key, ignoreCase = true)
            }
    }

    // ======================================================================
    // 用户管理
    // ======================================================================

    suspend fun fetchUsers(): Result<List<AdminUser>> = withContext(Dispatchers.IO) {
        try {
            val response = apiClient.apiService.getAdminUsers()
            if (response.isSuccessful && response.body() != null) {
                val rawText = response.body()?.string()?.trim() ?: ""
                Log.d(TAG, "GET /api/admin/users raw response length: ${rawText.length}")
                // A blank success body is treated as an empty list, not as an error.
                if (rawText.isBlank()) {
                    return@withContext Result.success(emptyList())
                }
                val array = extractJsonArray(
                    rawText,
                    listOf("data", "users", "user_list", "list", "items", "records", "rows", "result")
                )
                Log.d(TAG, "fetchUsers extracted JSON array size: ${array.length()}")
                val users = mutableListOf<AdminUser>()
                for (i in 0 until array.length()) {
                    val obj = array.optJSONObject(i) ?: continue
                    // A missing id falls back to the item's position, so this key only stays
                    // stable while the server's ordering stays the same.
                    val idStr = optAnyString(obj, "id", "user_id", "userId", "_id") ?: "user_$i"
                    val username = optAnyString(obj, "username", "name", "nickname", "account") ?: "用户_$idStr"
                    val roleRaw = optAnyString(obj, "role", "role_name", "user_role")
                    // A user whose username is "admin" in any letter case is also treated as an
                    // admin.
                    val isAdmin = obj.optBoolean("is_admin", false) ||
                        obj.optBoolean("isAdmin", false) ||
                        roleRaw.equals("admin", true) ||
                        username.equals("admin", true)
                    val role = if (isAdmin) "Admin" else "User"
                    val createdRaw = optAnyString(
                        obj,
                        "created_at", "createdAt", "register_time", "registerTime",
                        "create_time", "createTime", "time"
                    )
                    val createdAt = AdminFormatUtils.formatDateTime(createdRaw)
                    val userRemark = optAnyString(
                        obj,
                        "remark", "remarks", "user_remark", "userRemark",
                        "remark_name", "remarkName", "note", "notes", "memo", "comment", "comments", "alias"
                    )
                    // The earlier cached entry is looked up by id first, then by username, so the
                    // remark fallback still works when a fallback id changes between loads.
                    val prev = cachedUsers[idStr] ?: cachedUsers[username]
                    // If the response carries any of the five main remark keys, the parsed value
                    // wins even when it is null, so a cleared remark replaces the old one.
                    // Otherwise the cached remark is reused, unless one of the other aliases
                    // supplied a value.
                    val remarkFallback = when {
                        obj.has("remark") || obj.has("remarks") || obj.has("user_remark") ||
                            obj.has("userRemark") || obj.has("remark_name") || userRemark != null -> userRemark
                        else -> prev?.remark
                    }
                    val onlineKey = listOf("online", "is_online", "isOnline").firstOrNull { obj.has(it) }
                    // Values of other types give null, which leaves onlineDetectedFromApi false
                    // instead of reporting the user as offline.
                    val onlineFromApi = onlineKey?.let { key ->
                        when (val value = obj.opt(key)) {
                            is Boolean -> value
                            is Number -> value.toInt() != 0
                            is String -> value.equals("true", true) || value == "1"
                            else -> null
                        }
                    }
                    val lastSeenRaw = optAnyString(
                        obj,
                        "last_seen_at", "lastSeenAt", "last_seen", "lastSeen",
                        "last_active_at", "lastActiveAt", "last_login_at", "lastLoginAt"
                    )
                    // The nested defaults give the priority order latitude, then lat, then 0.0.
                    val lat = obj.optDouble("latitude", obj.optDouble("lat", 0.0))
                    val lng = obj.optDouble(
                        "longitude",
                        obj.optDouble("lng", obj.optDouble("lon", 0.0))
                    )
                    val locAddress = optAnyString(
                        obj,
                        "address", "location_address", "geo_address", "formatted_address"
                    ).orEmpty()
                    val locSource = optAnyString(
                        obj,
                        "location_source", "locationSource", "loc_source", "source"
                    ).orEmpty()
                    val locTimeRaw = optAnyString(
                        obj,
                        "location_updated_at", "locationUpdatedAt", "location_time", "locationTime",
                        "located_at"
                    )
                    // The formatter's "no content" placeholder becomes an empty string, so the
                    // location time shows nothing instead.
                    val locTime = AdminFormatUtils.formatDateTime(locTimeRaw).takeIf { it != "暂无内容" }.orEmpty()

                    val user = AdminUser(
                        id = idStr,
                        username = username,
                        role = role,
                        isAdmin = isAdmin,
                        createdAt = createdAt,
                        createdAtRaw = createdRaw ?: "",
                        remark = remarkFallback,
                        isOnline = onlineFromApi ?: false,
                        onlineDetectedFromApi = onlineFromApi != null,
                        lastActiveText = AdminFormatUtils.formatRelativeTime(lastSeenRaw),
                        latitude = lat,
                        longitude = lng,
                        locationAddress = locAddress,
                        locationSource = locSource,
                        locationUpdatedText = locTime
                    )
                    users.add(user)
                    // Each user is stored under both id and username. A username that equals
                    // another user's id overwrites that entry, and entries are never removed.
                    cachedUsers[idStr] = user
                    cachedUsers[username] = user
                    Log.d(TAG, "User loaded: username=${user.username}, remark=${user.remark}, displayName=${getDisplayName(user)}")
                }
                Result.success(users)
            } else {
                val code = response.code()
                val errText = response.errorBody()?.string()
                Log.w(TAG, "fetchUsers failed: HTTP $code ${errText.orEmpty()}")
                // Callers get only a generic message; the HTTP code and body go to the log.
                Result.failure(Exception("加载失败，请重试"))
            }
        } catch (e: Exception) {
            Log.e(TAG, "fetchUsers error: ${e.message}", e)
            Result.failure(Exception("加载失败，请重试"))
        }
    }

    suspend fun createUser(
        username: String,
        password: String,
        remark: String?
    ): Result<Unit> = withContext(Dispatchers.IO) {
        createUserInner(username, password, remark)
    }

    // ======================================================================
    // 内部工具方法
    // ======================================================================

    /** 从响应体中取出服务端的错误说明；非 JSON 时截取前 200 个字符 */
    private fun extractServerMessage(body: String): String {
        val text = body.trim()
        if (text.isEmpty()) {
            return ""
        }
        return try {
            // Only objects are parsed. A JSON array or plain text is returned as its first 200
            // characters.
            if (text.startsWith("{")) {
                optAnyString(JSONObject(text), "error", "message", "msg", "detail", "reason") ?: ""
            } else {
                text.take(200)
            }
        } catch (e: Exception) {
            text.take(200)
        }
    }

    private fun isUsableLogBody(body: String): Boolean {
        // A body counts as usable if it has page info, even when its list is empty, or if it has a
        // non-empty array under one of the log keys.
        if (parsePageMeta(body) != null) {
            return true
        }
        return extractJsonArray(body, logArrayKeys).length() > 0
    }

    /** 解析分页信息：先看顶层，再看 data / result；没有总数时返回 null */
    private fun parsePageMeta(body: String): PageMeta? {
        val text = body.trim()
        if (!text.startsWith("{")) {
            return null
        }
        return try {
            val root = JSONObject(text)
            val obj = if (root.has("total") || root.has("totalPages") || root.has("total_pages")) {
                root
            } else {
                // Returns null from parsePageMeta itself when neither wrapper object exists.
                root.optJSONObject("data") ?: root.optJSONObject("result") ?: return null
            }
            // -1 marks a missing total. A body with only totalPages is still treated as having no
            // page info.
            val total = obj.optInt("total", obj.optInt("total_count", obj.optInt("count", -1)))
            if (total < 0) {
                return null
            }
            val page = obj.optInt(
                "page",
                obj.optInt("current_page", obj.optInt("currentPage", 1))
            ).coerceAtLeast(1)
            val size = obj.optInt(
                "size",
                obj.optInt("page_size", obj.optInt("pageSize", obj.optInt("limit", 0)))
            )
            val totalPages = obj.optInt(
                "totalPages",
                obj.optInt("total_pages", if (size > 0) maxOf(1, (total + size - 1) / size) else 1)
            ).coerceAtLeast(1)
            PageMeta(total, page, size, totalPages)
        } catch (e: Exception) {
            null
        }
    }

    /** 组装分页结果；服务端未给分页信息时在本地按请求的页码和页大小切片 */
    private fun <T> buildLogPage(
        body: String,
        parsed: List<T>,
        requestedPage: Int,
        requestedSize: Int
    ): AdminLogPage<T> {
        val meta = parsePageMeta(body)
        val hasServerMeta = meta != null
        val total = meta?.total ?: parsed.size
        val size = (meta?.size ?: requestedSize).coerceAtLeast(0)
        val totalPages = when {
            meta != null -> meta.totalPages
            size > 0 -> maxOf(1, (total + size - 1) / size)
            else -> 1
        }
        val rawPage = meta?.page ?: requestedPage.coerceAtLeast(1)
        // The page is clamped to the valid range. For example, page 9 of 3 becomes 3. With no
        // usable size, it is always page 1.
        val page = if (size > 0) rawPage.coerceIn(1, totalPages) else 1
        // Local slicing runs only when the server gave no page info. Otherwise the server is
        // assumed to have paged the list already.
        val items = if (!hasServerMeta && size > 0) {
            // For 45 items, size 20 and page 3, from = 40 and the slice covers items 40 to 44.
            // Both bounds are clamped, so subList cannot throw.
            val from = ((page - 1) * size).coerceIn(0, parsed.size)
            parsed.subList(from, (from + size).coerceIn(from, parsed.size)).toList()
        } else {
            parsed
        }
        return AdminLogPage(items, total, page, size, totalPages, hasServerMeta)
    }

}
