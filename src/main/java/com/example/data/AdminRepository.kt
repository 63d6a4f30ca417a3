/*
 * Wraps the admin HTTP API behind one shared instance. Each public suspend call sends requests
 * through ApiClient's apiService, parses loosely shaped JSON with tolerant key lookup, and returns
 * a Result instead of throwing. fetchUsers fills an in-memory cache keyed by both id and username.
 * The remark, delete and password-reset calls use that cache to find the real id, and retry with
 * the username when the id path fails. Log fetches go through requestLogPageBody, which tries the
 * unified logs endpoint first and can turn it off for the rest of the instance's life, then falls
 * back to per-type legacy endpoints. buildLogPage turns any of these bodies into one page, slicing
 * locally when the server sends no paging fields.
 */
package com.example.data

import android.content.Context
import android.util.Log
import com.example.data.remote.ApiClient
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.Response

/**
 * 管理后台仓储：封装管理端 HTTP API 的请求与响应解析。
 *
 * Admin 后台数据访问层。
 * 集中成一个单例，基于 [ApiClient] 的 ApiService。
 */
class AdminRepository(context: Context) {

    /**
     * Created once per repository from the context that getInstance passes in. Every request in
     * this class goes through its apiService.
     */
    private val apiClient = ApiClient.getInstance(context)

    companion object {
        // @Volatile lets a value written inside the synchronized block be seen by other threads
        // doing the first, unlocked null check in getInstance.
        @Volatile private var instance: AdminRepository? = null
        // Several methods log with the literal "AdminRepository" instead of this constant. The
        // text is the same, so filtering by tag still finds them all.
        private const val TAG = "AdminRepository"

        // Double-checked locking. The first caller's context creates the instance, and later calls
        // return it whatever context they pass. Only the application context is kept, so the
        // long-lived instance never holds on to a shorter-lived context.
        fun getInstance(context: Context): AdminRepository {
            return instance ?: synchronized(this) {
                // The second null check inside the lock stops two threads that both passed the
                // first check from each building an instance.
                instance ?: AdminRepository(context.applicationContext).also { instance = it }
            }
        }
    }

    /** 按 id 与用户名缓存已加载的用户，用于查找以及在响应缺少备注时沿用旧备注 */
    private val cachedUsers = ConcurrentHashMap<String, AdminUser>()

    /**
     * Starts true. requestLogPageBody sets it to false after a 404 or 405, or after a successful
     * body with no usable log data. No shown code sets it back, so from then on every log type in
     * this instance goes straight to its legacy request.
     */
    @Volatile
    private var unifiedLogsPathAvailable = true

    /**
     * Used only by isUsableLogBody to decide whether a unified-endpoint body holds a non-empty
     * array.
     */
    private val logArrayKeys = listOf("data", "logs", "history", "records", "list", "items", "downloads")

    /**
     * Looks up a cached user without a network call, so it returns null until fetchUsers or a
     * remark update has filled the cache. An exact hit on the trimmed key covers both id and
     * username, because those are the keys the cache is written with.
     */
    fun getUserById(userId: String): AdminUser? {
        val key = userId.trim()
        return cachedUsers[key]
            ?: cachedUsers.values.firstOrNull {
                // The fallback scan matches id or username regardless of case, so "ADMIN" finds a
                // user stored as "admin". If several users match, the first one in the map's
                // iteration order is returned.
                it.id == key || it.username == key ||
                    it.id.equals(key, ignoreCase = true) ||
                    it.username.equals(key, ignoreCase = true)
            }
    }

    // ======================================================================
    // 用户管理
    // ======================================================================

    suspend fun fetchUsers(): Result<List<AdminUser>> = withContext(Dispatchers.IO) {
        // Loads the whole user list and rebuilds one AdminUser per JSON object. Every non-2xx
        // status and every exception end in the same generic load-failure message, and the HTTP
        // code and error body go only to the log.
        try {
            val response = apiClient.apiService.getAdminUsers()
            // A 2xx response with no body is not treated as success here. It goes to the failure
            // branch like an HTTP error.
            if (response.isSuccessful && response.body() != null) {
                // string() consumes the response stream, so the body is read exactly once and
                // everything below works from this text.
                val rawText = response.body()?.string()?.trim() ?: ""
                Log.d(TAG, "GET /api/admin/users raw response length: ${rawText.length}")
                // A blank body counts as an empty user list, not an error. The cache is left as it
                // was.
                if (rawText.isBlank()) {
                    return@withContext Result.success(emptyList())
                }
                // A bare array or an object wrapping an array under any of these keys is accepted.
                // Unparseable text yields an empty array, so the call succeeds with no users
                // instead of failing.
                val array = extractJsonArray(
                    rawText,
                    listOf("data", "users", "user_list", "list", "items", "records", "rows", "result")
                )
                Log.d(TAG, "fetchUsers extracted JSON array size: ${array.length()}")
                val users = mutableListOf<AdminUser>()
                for (i in 0 until array.length()) {
                    // Entries that are not objects are skipped, but the index still advances, so
                    // the generated fallback ids keep the entry's position in the array.
                    val obj = array.optJSONObject(i) ?: continue
                    // Without any id-like field the user gets a positional id; for example, the
                    // third entry becomes "user_2". That id changes if the server's ordering
                    // changes.
                    val idStr = optAnyString(obj, "id", "user_id", "userId", "_id") ?: "user_$i"
                    // The fallback username is built from the id just chosen, so an entry with
                    // neither field ends up as "用户_user_2".
                    val username = optAnyString(obj, "username", "name", "nickname", "account") ?: "用户_$idStr"
                    val roleRaw = optAnyString(obj, "role", "role_name", "user_role")
                    // Any one signal makes the user an admin: either boolean flag, a role of
                    // "admin" in any case, or the username itself being "admin". A null role
                    // compares as not equal, so a missing role field is harmless here.
                    val isAdmin = obj.optBoolean("is_admin", false) ||
                        obj.optBoolean("isAdmin", false) ||
                        roleRaw.equals("admin", true) ||
                        username.equals("admin", true)
                    // The display role only ever takes one of these two values, whatever role text
                    // the server sent.
                    val role = if (isAdmin) "Admin" else "User"
                    // The raw creation text is kept unformatted in createdAtRaw, and its formatted
                    // form becomes registerTime.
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
                    // The previous copy of this user is looked up by id first, then by username,
                    // from whatever the cache held before this load.
                    val prev = cachedUsers[idStr] ?: cachedUsers[username]
                    // If the response carries any remark-style key, its parsed value wins even
                    // when it is null, so a remark cleared on the server is cleared here too. The
                    // cached remark is reused only when no such key is present. For example,
                    // {"remark": null} gives null, while {} with a cached remark of "VIP" keeps
                    // "VIP".
                    val remarkFallback = when {
                        obj.has("remark") || obj.has("remarks") || obj.has("user_remark") ||
                            obj.has("userRemark") || obj.has("remark_name") || userRemark != null -> userRemark
                        else -> prev?.remark
                    }
                    // Takes the first of these keys that is present at all, even when its value is
                    // JSON null. Later keys are never consulted once one is found.
                    val onlineKey = listOf("online", "is_online", "isOnline").firstOrNull { obj.has(it) }
                    // Values of other types give null, which leaves onlineKnown false
                    // instead of reporting the user as offline.
                    val onlineFromApi = onlineKey?.let { key ->
                        when (val value = obj.opt(key)) {
                            is Boolean -> value
                            is Number -> value.toInt() != 0
                            is String -> value.equals("true", true) || value == "1"
                            else -> null
                        }
                    }
                    // Last-seen keys are tried in this order, so a last-login time is used only
                    // when no last-seen or last-active field exists.
                    val lastSeenRaw = optAnyString(
                        obj,
                        "last_seen_at", "lastSeenAt", "last_seen", "lastSeen",
                        "last_active_at", "lastActiveAt", "last_login_at", "lastLoginAt"
                    )
                    // Nested defaults give the precedence latitude, then lat, then 0.0. A missing
                    // coordinate is therefore indistinguishable from a real value of zero.
                    val lat = obj.optDouble("latitude", obj.optDouble("lat", 0.0))
                    // Longitude has three spellings, tried in this order: longitude, lng, lon.
                    val lng = obj.optDouble(
                        "longitude",
                        obj.optDouble("lng", obj.optDouble("lon", 0.0))
                    )
                    val locAddress = optAnyString(
                        obj,
                        "address", "location_address", "geo_address", "formatted_address"
                    ).orEmpty()
                    // The generic "source" key is included, so any field named source on the user
                    // object is read as the location source.
                    val locSource = optAnyString(
                        obj,
                        "location_source", "locationSource", "loc_source", "source"
                    ).orEmpty()
                    val locTimeRaw = optAnyString(
                        obj,
                        "location_updated_at", "locationUpdatedAt", "location_time", "locationTime",
                        "located_at"
                    )
                    // A formatted time equal to the placeholder "暂无内容" is turned into an empty
                    // string, so the location text is either a real time or blank.
                    val locTime = AdminFormatUtils.formatDateTime(locTimeRaw).takeIf { it != "暂无内容" }.orEmpty()

                    // onlineKnown records whether a readable online flag was present. Together
                    // with online it separates a reported-offline user from one whose status is
                    // unknown.
                    val user = AdminUser(
                        id = idStr,
                        username = username,
                        role = role,
                        isAdmin = isAdmin,
                        registerTime = createdAt,
                        createdAtRaw = createdRaw ?: "",
                        remark = remarkFallback,
                        online = onlineFromApi ?: false,
                        onlineKnown = onlineFromApi != null,
                        lastSeenAt = AdminFormatUtils.formatRelativeTime(lastSeenRaw),
                        latitude = lat,
                        longitude = lng,
                        locationAddress = locAddress,
                        locationSource = locSource,
                        locationUpdatedText = locTime
                    )
                    users.add(user)
                    // Each user is cached under both id and username in the same map. The map is
                    // not cleared first, so users missing from this response stay cached, and a
                    // username equal to another user's id replaces that entry.
                    cachedUsers[idStr] = user
                    cachedUsers[username] = user
                    Log.d(TAG, "User loaded: username=${user.username}, remark=${user.remark}, displayName=${getDisplayName(user)}")
                }
                // The returned list keeps the server's order. Only the cache is keyed for lookup.
                Result.success(users)
            } else {
                val code = response.code()
                // The error body is read only so it can be logged. The caller receives the fixed
                // message below.
                val errText = response.errorBody()?.string()
                Log.w(TAG, "fetchUsers failed: HTTP $code ${errText.orEmpty()}")
                Result.failure(Exception("加载失败，请重试"))
            }
        } catch (e: Exception) {
            Log.e(TAG, "fetchUsers error: ${e.message}", e)
            Result.failure(Exception("加载失败，请重试"))
        }
    }

    /**
     * Switches to the IO dispatcher and delegates, so createUserInner itself assumes it is already
     * off the main thread.
     */
    suspend fun createUser(
        username: String,
        password: String,
        remark: String?
    ): Result<Unit> = withContext(Dispatchers.IO) {
        createUserInner(username, password, remark)
    }

    /**
     * Posts a new account to the server. The username is trimmed, but the password is sent exactly
     * as given. On a non-2xx status the server's own message is preferred, and an exception yields
     * a fixed network-error message instead.
     */
    private suspend fun createUserInner(
        username: String,
        password: String,
        remark: String?
    ): Result<Unit> = try {
        // A mutable, insertion-ordered map, so an optional remark can be added after the required
        // fields.
        val body = linkedMapOf<String, String>(
            "username" to username.trim(),
            "password" to password
        )
        // The remark is sent only when it is non-blank, and then it is trimmed. A blank remark
        // leaves the key out entirely.
        remark?.takeIf { it.isNotBlank() }?.let { body["remark"] = it.trim() }
        // Only the length of the body is logged, which keeps the password out of the log.
        Log.d("AdminRepository", "createUser: POST /api/admin/users body length=${body.toString().length}")
        val response = apiClient.apiService.createAdminUser(body)
        // The success body is read only for the length log below. A read failure becomes an empty
        // string, so it cannot change the outcome.
        val bodyText = try { response.body()?.string().orEmpty() } catch (e: Exception) { "" }
        Log.d("AdminRepository", "createUser response code=${response.code()}, body length=${bodyText.length}")
        if (response.isSuccessful) {
            Result.success(Unit)
        } else {
            val errorBody = try { response.errorBody()?.string().orEmpty() } catch (e: Exception) { "" }
            // An empty server message falls back to a message carrying the HTTP code. For example,
            // a 409 with no JSON error becomes "创建失败 (HTTP 409)".
            val msg = extractServerMessage(errorBody).takeIf { it.isNotBlank() }
                ?: "创建失败 (HTTP ${response.code()})"
            Result.failure(Exception(msg))
        }
    } catch (e: Exception) {
        Log.e("AdminRepository", "createUser error: ${e.message}", e)
        Result.failure(Exception("网络异常，创建用户失败"))
    }

    // 更新用户备注
    suspend fun updateUserRemark(userId: String, remark: String): Result<Unit> = withContext(Dispatchers.IO) {
        // Sends a remark change, then mirrors it into the cache so that later lookups and
        // fetchUsers' remark fallback see it without a reload. Unlike fetchUsers, exceptions are
        // returned as they were thrown, not wrapped in a generic message.
        try {
            // remarkValue is what gets cached: null when the trimmed text is blank. The request
            // below still sends the trimmed text, so "  " sends an empty string and caches a null
            // remark.
            val remarkValue = remark.trim().takeIf { it.isNotBlank() }
            // The caller may pass either an id or a username. The cache gives the real id, and the
            // raw value is used only when nothing is cached.
            val cachedUser = cachedUsers[userId]
                ?: cachedUsers.values.firstOrNull { it.id == userId || it.username == userId }
            val remarkRequestUserId = cachedUser?.id ?: userId

            // The same trimmed text is sent under both remark and remarks.
            val body = mapOf(
                "remark" to remark.trim(),
                "remarks" to remark.trim()
            )
            Log.d("AdminRepository", "updateUserRemark: PUT /api/admin/users/$remarkRequestUserId/remark body length=${body.toString().length}")

            // The first attempt goes to the resolved id.
            var resp = apiClient.apiService.updateUserRemark(remarkRequestUserId, body)
            // The username retry happens only when a cached user exists and its username differs
            // from the id just tried. Its response replaces the first one only if it succeeded, so
            // a double failure reports the first attempt's code.
            if (!resp.isSuccessful && cachedUser != null && cachedUser.username != remarkRequestUserId) {
                Log.d("AdminRepository", "updateUserRemark retry with username path /api/admin/users/${cachedUser.username}/remark")
                val retryResp = apiClient.apiService.updateUserRemark(cachedUser.username, body)
                if (retryResp.isSuccessful) resp = retryResp
            }

            val responseCode = resp.code()
            // The success body is read only for the length log below.
            val responseBody = resp.body()?.string()
            Log.d(
                "AdminRepository",
                "updateUserRemark response code: $responseCode, body length: ${responseBody?.length ?: 0}"
            )

            if (resp.isSuccessful) {
                if (cachedUser != null) {
                    // copy keeps all the other cached fields and changes only the remark.
                    val updatedUser = cachedUser.copy(remark = remarkValue)
                    cachedUsers[cachedUser.id] = updatedUser
                    cachedUsers[cachedUser.username] = updatedUser
                    // The updated user is stored under every key it could be looked up by: id,
                    // username, the caller's value and the id used in the request.
                    cachedUsers[userId] = updatedUser
                    cachedUsers[remarkRequestUserId] = updatedUser
                } else {
                    // With no cached user, a minimal placeholder is cached so that the new remark
                    // is still found. Its username is the caller's raw value, and the next
                    // fetchUsers replaces it.
                    val fallbackUser = AdminUser(
                        id = remarkRequestUserId,
                        username = userId,
                        role = "User",
                        online = false,
                        mediaStatus = "暂无内容",
                        remark = remarkValue
                    )
                    cachedUsers[remarkRequestUserId] = fallbackUser
                    cachedUsers[userId] = fallbackUser
                }
                Result.success(Unit)
            } else {
                val errorBody = resp.errorBody()?.string()
                Log.w(
                    "AdminRepository",
                    "updateUserRemark failed: HTTP $responseCode, error: ${errorBody ?: ""}"
                )
                // The message carries only the HTTP status. The error body goes to the log above.
                Result.failure(Exception("修改备注失败 (HTTP $responseCode)"))
            }
        } catch (e: Exception) {
            Log.e("AdminRepository", "updateUserRemark error: ${e.message}", e)
            // The original exception is passed through, so callers may see network or parsing
            // messages.
            Result.failure(e)
        }
    }

    /** 设置子钱包密码（用户进入钱包大厅时需输入）；空字符串删除密码锁 */
    suspend fun updateSubWalletPassword(userId: String, password: String): Result<Unit> = withContext(Dispatchers.IO) {
        // The id is passed to the server as given, without any cache lookup, and the password is
        // sent untrimmed.
        try {
            val resp = apiClient.apiService.updateSubWalletPassword(userId, mapOf("password" to password))
            if (resp.isSuccessful) {
                Result.success(Unit)
            } else {
                // A blank server message falls back to the HTTP-code message below.
                val msg = extractServerMessage(resp.errorBody()?.string().orEmpty())
                Result.failure(Exception(msg.ifBlank { "设置子钱包密码失败 (HTTP ${resp.code()})" }))
            }
        } catch (e: Exception) {
            Log.e(TAG, "updateSubWalletPassword error: ${e.message}", e)
            Result.failure(e)
        }
    }

    /**
     * 删除用户
     * @param userId 用户 ID 或用户名（从 cachedUsers 查找真实 ID）
     */
    suspend fun deleteUser(userId: String): Result<String> = withContext(Dispatchers.IO) {
        // Deletes a user, then clears every cache key for that user and reloads the list. On
        // success it returns a readable summary of the removed data, built from the response.
        try {
            var user = cachedUsers[userId]
            if (user == null) {
                // Falls back to scanning values when the caller's string is not itself a cache
                // key, for example a username whose entry was overwritten.
                user = cachedUsers.values.firstOrNull { it.id == userId || it.username == userId }
            }

                // 找不到缓存用户时直接使用传入的 userId
                val targetId = user?.id ?: userId
                android.util.Log.d("AdminRepository", "deleteUser: DELETE /api/admin/users/$targetId")

                // The first attempt goes to the real id when the user is cached, otherwise to
                // whatever the caller passed.
                val response = apiClient.apiService.deleteUser(targetId)

                // 若失败且用户名与目标 ID 不同，用用户名重试一次
                var finalResponse = response
                // The username retry follows the same rule as in updateUserRemark: only when the
                // user is cached, its username differs, and the retry succeeded.
                if (!response.isSuccessful && user != null && user.username != targetId) {
                    val retryResponse = apiClient.apiService.deleteUser(user.username)
                    if (retryResponse.isSuccessful) finalResponse = retryResponse
                }

                // The success body is read here because buildDeleteSummary needs it, and it also
                // serves as the fallback error text below.
                val body = finalResponse.body()?.string() ?: ""
                if (finalResponse.isSuccessful) {
                    // All three possible keys are removed, since fetchUsers and updateUserRemark
                    // may have cached the user under any of them.
                    cachedUsers.remove(userId)
                    cachedUsers.remove(targetId)
                    if (user != null) {
                        cachedUsers.remove(user.username)
                    }
                    // 删除成功后，重新拉取用户列表，同步后端状态
                    runCatching { fetchUsers() }
                    // The reload before returning keeps the cache in step with the server. Its
                    // Result is ignored, so a failed reload still reports the delete as
                    // successful, but every delete waits for a full user-list round trip.
                    Result.success(buildDeleteSummary(body))
                } else {
                    val errBody = finalResponse.errorBody()?.string() ?: ""
                    android.util.Log.w("AdminRepository", "deleteUser failed: HTTP ${finalResponse.code()}, body=$errBody")
                    // The error body is preferred. The success-body text is used only when the
                    // error body is blank.
                    val msg = extractServerMessage(errBody.ifBlank { body })
                    Result.failure(Exception(if (msg.isBlank()) "删除用户失败 (HTTP ${finalResponse.code()})" else msg))
                }
        } catch (e: Exception) {
            android.util.Log.e("AdminRepository", "deleteUser error: ${e.message}", e)
            // Any exception, including one from the reload, ends in this fixed message.
            Result.failure(Exception("删除失败，请稍后重试"))
        }
    }

    /**
     * 重置用户密码
     * @param userId 用户ID
     * @return 成功时返回新密码，失败时返回错误信息
     */
    suspend fun resetUserPassword(userId: String): Result<String> = withContext(Dispatchers.IO) {
        // Asks the server to reset a password and returns the new password it sends back. A 2xx
        // response without a readable password still counts as a failure.
        try {
            // Resolve actual user_id (userId may also be a username)
            val user = cachedUsers[userId]
                ?: cachedUsers.values.firstOrNull { it.id == userId || it.username == userId }
            // The id is resolved from the cache the same way as in deleteUser.
            val resolvedId = user?.id ?: userId

            Log.d("AdminRepository", "resetUserPassword: PUT /api/admin/users/$resolvedId/reset-password")

            // The first attempt uses the resolved id. A username retry replaces it only if that
            // retry succeeds.
            var response = apiClient.apiService.resetUserPassword(resolvedId)
            // Fallback with username if id failed
            if (!response.isSuccessful && user != null && user.username != resolvedId) {
                val retry = apiClient.apiService.resetUserPassword(user.username)
                if (retry.isSuccessful) {
                    response = retry
                }
            }

            // The body is read before the status check so that the same text can serve as the
            // fallback error message.
            val bodyText = response.body()?.string().orEmpty()
            if (response.isSuccessful) {
                // A blank result means no password field was found, or the body was not a JSON
                // object.
                val newPassword = parseNewPassword(bodyText)
                if (newPassword.isBlank()) {
                    Log.w("AdminRepository", "resetUserPassword succeeded but new password missing in body")
                    Result.failure(Exception("重置成功，但未获取到新密码"))
                } else {
                    Result.success(newPassword)
                }
            } else {
                val errBody = response.errorBody()?.string().orEmpty()
                Log.w("AdminRepository", "resetUserPassword failed: HTTP ${response.code()}, body=$errBody")
                val errorMsg = extractServerMessage(errBody.ifBlank { bodyText })
                // An empty server message gives a message with the HTTP code.
                Result.failure(Exception(errorMsg.ifBlank { "重置密码失败 (HTTP ${response.code()})" }))
            }
        } catch (e: Exception) {
            Log.e("AdminRepository", "resetUserPassword error: ${e.message}", e)
            // The raw exception is returned, as in updateUserRemark.
            Result.failure(e)
        }
    }

    /**
     * Checks six places in order: top-level new_password, newPassword and password, then the same
     * keys inside data. For example, {"data":{"password":"x1"}} gives "x1". optString returns ""
     * for a missing key and the text null for an explicit JSON null, and the filter skips both.
     */
    private fun parseNewPassword(body: String): String {
        if (body.isBlank()) return ""
        return try {
            // A body that is not a JSON object throws here, and the catch below turns that into an
            // empty result.
            val json = JSONObject(body)
            val data = json.optJSONObject("data")
            listOf(
                json.optString("new_password"),
                json.optString("newPassword"),
                json.optString("password"),
                data?.optString("new_password") ?: "",
                data?.optString("newPassword") ?: "",
                data?.optString("password") ?: ""
            ).firstOrNull { it.isNotBlank() && it != "null" }?.trim().orEmpty()
        } catch (e: Exception) {
            Log.w("AdminRepository", "parseNewPassword failed: ${e.message}")
            ""
        }
    }

    /** 先请求统一日志入口；不可用或没有日志数据时降级到旧路径。 */
    private suspend fun requestLogPageBody(
        type: String,
        userId: String?,
        page: Int,
        size: Int,
        legacy: suspend (String?) -> Response<ResponseBody>,
        legacyFallback: (suspend (String?) -> Response<ResponseBody>)? = null,
        sort: String? = null
    ): String? {
        // The unified endpoint is tried only for paged requests (size > 0) while it is still
        // marked available. A request for everything (size 0) always uses the legacy path. An
        // exception gives null, which falls through to legacy without disabling the unified path.
        val unified: Response<ResponseBody>? = if (size > 0 && unifiedLogsPathAvailable) {
            try {
                apiClient.apiService.getAdminLogsByType(type, userId, page, size, sort)
            } catch (e: Exception) {
                Log.w("AdminRepository", "unified logs request error: ${e.message}")
                null
            }
        } else null

        if (unified != null) {
            if (unified.isSuccessful) {
                val body = try { unified.body()?.string() } catch (_: Exception) { null }
                // The body must be non-blank and hold page metadata or a non-empty log array.
                // Otherwise the unified path is treated as unusable.
                if (!body.isNullOrBlank() && isUsableLogBody(body)) return body
                Log.w("AdminRepository", "统一入口 /api/admin/logs/$type 返回 200 但没有日志数据，降级到旧路径")
                // A single empty 200 turns the unified path off for every log type, not just this
                // one, for the life of the instance.
                unifiedLogsPathAvailable = false
            } else if (unified.code() == 404 || unified.code() == 405) {
                Log.w("AdminRepository", "统一入口 /api/admin/logs/$type 不可用 (HTTP ${unified.code()})，降级到旧路径")
                unifiedLogsPathAvailable = false
            } else {
                // Any other status, for example 500, falls back only for this call and keeps the
                // unified path enabled.
                Log.w("AdminRepository", "统一入口 /api/admin/logs/$type 请求失败 (HTTP ${unified.code()})，本次降级到旧路径")
            }
        }
        // The legacy lambdas take a user id, so each is wrapped in a no-argument call with userId
        // already bound. The optional second legacy request is passed through only when one was
        // given.
        return requestLogArrayBody(
            { legacy(userId) },
            legacyFallback?.let { fb -> suspend { fb(userId) } }
        )
    }

    /** 今日数据汇总。 */
    suspend fun fetchTodayStats(excludeAdmins: Boolean = false): Result<AdminTodayStats> = withContext(Dispatchers.IO) {
        // Reads today's counters from one JSON object. Each missing counter becomes 0. A body that
        // is not a JSON object makes JSONObject throw, which ends in the generic failure message.
        try {
            // When excludeAdmins is false, the argument is null instead of 0.
            val response = apiClient.apiService.getAdminTodayStats(if (excludeAdmins) 1 else null)
            if (!response.isSuccessful) {
                return@withContext Result.failure(Exception("加载失败（HTTP ${response.code()}）"))
            }
            val body = response.body()?.string().orEmpty()
            // A 2xx response with a blank body is reported as a failure here, unlike the log
            // fetches, which return an empty page.
            if (body.isBlank()) return@withContext Result.failure(Exception("加载失败，请重试"))
            val json = JSONObject(body)
            Result.success(
                AdminTodayStats(
                    loginUsers = json.optInt("loginUsers", 0),
                    loginCount = json.optInt("loginCount", 0),
                    loginTotal = json.optInt("loginTotal", 0),
                    mediaDistinct = json.optInt("mediaDistinct", 0),
                    mediaViews = json.optInt("mediaViews", 0),
                    mediaTotal = json.optInt("mediaTotal", 0),
                    favorites = json.optInt("favorites", 0),
                    favoriteTotal = json.optInt("favoriteTotal", 0),
                    searches = json.optInt("searches", 0),
                    searchTotal = json.optInt("searchTotal", 0),
                    downloads = json.optInt("downloads", 0),
                    downloadTotal = json.optInt("downloadTotal", 0),
                    activeUsers = json.optInt("activeUsers", 0)
                )
            )
        } catch (e: Exception) {
            Log.e("AdminRepository", "fetchTodayStats error: ${e.message}", e)
            Result.failure(Exception("加载失败，请重试"))
        }
    }

    /**
     * With the default size of 0, the unified endpoint is skipped, the whole list comes from the
     * legacy request, and one page holds every entry.
     */
    suspend fun fetchLoginLogsPaged(
        userId: String? = null,
        page: Int = 1,
        size: Int = 0
    ): Result<AdminLogPage<AdminLoginLog>> {
        return withContext(Dispatchers.IO) {
            try {
                // Login logs have no second legacy request, so an empty legacy body is returned as
                // it is.
                val bodyStr = requestLogPageBody(
                    "login", userId, page, size,
                    { uid -> apiClient.apiService.getAdminLoginLogs(uid) }
                )
                // null means the legacy request failed or threw, after any unified attempt.
                if (bodyStr == null) return@withContext Result.failure(Exception("加载失败，请重试"))
                // A blank body becomes an empty page with total 0. It reports page 1 even if a
                // later page was requested.
                if (bodyStr.isBlank()) return@withContext Result.success(
                    AdminLogPage(emptyList(), 0, 1, size, 1, false)
                )
                
                val jsonArray = extractJsonArray(bodyStr, listOf("data", "logs", "list", "items"))
                val list = mutableListOf<AdminLoginLog>()
                
                for (i in 0 until jsonArray.length()) {
                    val itemObj = jsonArray.optJSONObject(i) ?: continue
                    // Entries without an id get a positional one, such as "login_log_0". It is
                    // stable only while the server's order is.
                    val id = optAnyString(itemObj, "id", "_id", "log_id", "logId") ?: "login_log_$i"
                    val ref = parseUserRef(itemObj)
                    // A dedicated login_time wins over the generic creation and time fields.
                    val rawTime = optAnyString(itemObj, "login_time", "loginTime", "created_at", "createdAt", "time", "timestamp")

                    list.add(
                        AdminLoginLog(
                            id = id,
                            username = ref.username,
                            loginTime = AdminFormatUtils.rawDateTime(rawTime),
                            ip = optAnyString(itemObj, "ip", "ip_address", "client_ip") ?: "未知 IP",
                            location = optAnyString(itemObj, "location", "geo", "city", "country", "region") ?: "",
                            deviceInfo = optAnyString(itemObj, "device", "device_info", "deviceInfo", "user_agent", "ua", "os") ?: "",
                            timestamp = AdminFormatUtils.parseTimestamp(rawTime),
                            userId = ref.userId,
                            userRemark = ref.remark,
                            deviceModel = optAnyString(itemObj, "device_model", "deviceModel", "phone_model", "phoneModel", "model") ?: "",
                            deviceBrand = optAnyString(itemObj, "device_brand", "deviceBrand", "brand") ?: "",
                            osVersion = optAnyString(itemObj, "os_version", "osVersion", "system_version", "android_version") ?: "",
                            appVersion = optAnyString(itemObj, "app_version", "appVersion", "client_version", "clientVersion") ?: "",
                            network = optAnyString(itemObj, "network", "network_type", "networkType", "net") ?: "",
                            screenResolution = optAnyString(itemObj, "screen", "screen_resolution", "screenResolution", "resolution", "screen_size") ?: "",
                            language = optAnyString(itemObj, "language", "lang", "locale", "x_language") ?: ""
                        )
                    )
                }
                
                // 按时间降序排序
                list.sortByDescending { it.timestamp }

                // The list is sorted before slicing, so local pages run newest-first across the
                // whole list. When the server sent paging fields, the list already is one page,
                // and the sort reorders only within it.
                val pg = buildLogPage(bodyStr, list, page, size)
                Log.d(
                    TAG, "日志分页结果: total=${pg.total}, 本页 ${pg.items.size} 条, " +
                            "第 ${pg.page}/${pg.totalPages} 页, remotePaged=${pg.remotePaged}"
                )
                Result.success(pg)
            } catch (e: Exception) {
                // Every exception, including one thrown while parsing, ends in the generic
                // message. The details go only to the log.
                Log.e(TAG, "fetchLoginLogs error: ${e.message}", e)
                Result.failure(Exception("加载失败，请重试"))
            }
        }
    }

    /**
     * 获取「打开 APP」记录，分页结构同 [fetchLoginLogsPaged]。
     */
    suspend fun fetchAccessLogsPaged(
        userId: String? = null,
        page: Int = 1,
        size: Int = 0
    ): Result<AdminLogPage<AdminLoginLog>> {
        // Same flow and page rules as fetchLoginLogsPaged, plus an openSource field for each
        // entry.
        return withContext(Dispatchers.IO) {
            try {
                // The legacy request here is the unified endpoint again, called without page or
                // size.
                val bodyStr = requestLogPageBody(
                    "access", userId, page, size,
                    { uid -> fetchAccessLogsPagedBody(uid) }
                )
                if (bodyStr == null) return@withContext Result.failure(Exception("加载失败，请重试"))
                if (bodyStr.isBlank()) return@withContext Result.success(
                    AdminLogPage(emptyList(), 0, 1, size, 1, false)
                )

                // The array keys match the login-log parser, so both log kinds accept the same
                // wrapper shapes.
                val jsonArray = extractJsonArray(bodyStr, listOf("data", "logs", "list", "items"))
                val list = mutableListOf<AdminLoginLog>()

                for (i in 0 until jsonArray.length()) {
                    val itemObj = jsonArray.optJSONObject(i) ?: continue
                    val id = optAnyString(itemObj, "id", "_id", "log_id", "logId") ?: "access_log_$i"
                    val ref = parseUserRef(itemObj)
                    // Unlike login logs, there is no login_time key, so the creation time wins.
                    val rawTime = optAnyString(itemObj, "created_at", "createdAt", "time", "timestamp")

                    list.add(
                        AdminLoginLog(
                            id = id,
                            username = ref.username,
                            loginTime = AdminFormatUtils.rawDateTime(rawTime),
                            ip = optAnyString(itemObj, "ip", "ip_address", "client_ip") ?: "未知 IP",
                            location = optAnyString(itemObj, "location", "geo", "city", "country", "region") ?: "",
                            deviceInfo = optAnyString(itemObj, "device", "device_info", "deviceInfo", "user_agent", "ua", "os") ?: "",
                            timestamp = AdminFormatUtils.parseTimestamp(rawTime),
                            userId = ref.userId,
                            userRemark = ref.remark,
                            deviceModel = optAnyString(itemObj, "device_model", "deviceModel", "phone_model", "phoneModel", "model") ?: "",
                            deviceBrand = optAnyString(itemObj, "device_brand", "deviceBrand", "brand") ?: "",
                            osVersion = optAnyString(itemObj, "os_version", "osVersion", "system_version", "android_version") ?: "",
                            appVersion = optAnyString(itemObj, "app_version", "appVersion", "client_version", "clientVersion") ?: "",
                            network = optAnyString(itemObj, "network", "network_type", "networkType", "net") ?: "",
                            screenResolution = optAnyString(itemObj, "screen", "screen_resolution", "screenResolution", "resolution", "screen_size") ?: "",
                            language = optAnyString(itemObj, "language", "lang", "locale", "x_language") ?: "",
                            openSource = optAnyString(itemObj, "source", "launch", "launch_source", "open_source", "openSource") ?: ""
                        )
                    )
                }

                // 按时间降序排序
                list.sortByDescending { it.timestamp }

                // Sorting and paging follow the same rules as the login-log page.
                val pg = buildLogPage(bodyStr, list, page, size)
                Log.d(
                    TAG, "打开记录分页结果: total=${pg.total}, 本页 ${pg.items.size} 条, " +
                            "第 ${pg.page}/${pg.totalPages} 页, remotePaged=${pg.remotePaged}"
                )
                Result.success(pg)
            } catch (e: Exception) {
                Log.e(TAG, "fetchAccessLogs error: ${e.message}", e)
                Result.failure(Exception("加载失败，请重试"))
            }
        }
    }

    /** 拉取访问日志（类型 "access"）的原始响应，供 fetchAccessLogsPaged 解析。 */
    private suspend fun fetchAccessLogsPagedBody(userId: String?): Response<ResponseBody> =
        apiClient.apiService.getAdminLogsByType(
            "access",
            userId,
            null,
            null
        )

    /**
     * page 1 and size 0 make the paged call skip the unified endpoint and return every parsed
     * entry, unless the server supplied paging fields.
     */
    suspend fun fetchLoginLogs(userId: String? = null): Result<List<AdminLoginLog>> {
        val res = fetchLoginLogsPaged(userId, 1, 0)
        // A failed Result always carries an exception, so the !! cannot throw here.
        return if (res.isSuccess) Result.success(res.getOrThrow().items) else Result.failure(res.exceptionOrNull()!!)
    }

    /**
     * sort reaches only the unified endpoint. Legacy paths get no sort, and the local sort below
     * decides their order.
     */
    suspend fun fetchMediaLogsPaged(
        userId: String? = null,
        page: Int = 1,
        size: Int = 0,
        sort: String? = null
    ): Result<AdminLogPage<AdminMediaLog>> = withContext(Dispatchers.IO) {
        try {
            // The media legacy request comes first. The history request is used only when the
            // media body is missing, blank or holds no log entries.
            val json = requestLogPageBody(
                "media",
                userId,
                page,
                size,
                { uid -> apiClient.apiService.getAdminMediaLogs(uid) },
                { uid -> apiClient.apiService.getAdminHistoryLogs(uid) },
                sort
            ) ?: return@withContext Result.failure(Exception("加载失败，请重试"))

            Log.d("AdminRepository", "fetchMediaLogs raw response length: ${json.length}")
            if (json.isBlank()) {
                return@withContext Result.success(
                    AdminLogPage(emptyList(), 0, 1, size, 1, false)
                )
            }

            // history and records are included because the history fallback may wrap its array
            // under those names.
            val jsonArray = extractJsonArray(json, listOf("data", "logs", "history", "records", "list", "items"))

            val result = mutableListOf<AdminMediaLog>()
            for (i in 0 until jsonArray.length()) {
                val itemObj = jsonArray.optJSONObject(i) ?: continue
                val logId = optAnyString(itemObj, "id", "_id", "log_id", "logId") ?: "media_log_${i}"
                val userRef = parseUserRef(itemObj)
                val mediaRef = parseMediaRef(itemObj)
                // Time keys are tried from most specific (played or watched) to most generic, and
                // updated_at comes before created_at.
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
                // opt returns null only for an absent key, so the chain moves on past missing
                // fields. An explicit JSON null is a non-null marker object and stops the chain,
                // and that value is what reaches formatDuration.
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
                    viewTime = timeFormatted,
                    duration = durationStr,
                    timestamp = epochSeconds,
                    mediaId = mediaRef.mediaId,
                    userId = userRef.userId,
                    userRemark = userRef.remark
                ))
            }
            // Newest first, ordered by re-parsing the formatted watch time rather than
            // timestamp; a single item needs no sort.
            // A page the server sorted by duration keeps that order.
            if (result.size > 1 && sort?.startsWith("duration") != true) result.sortByDescending { AdminFormatUtils.parseTimestamp(it.viewTime) }
            
            // Local slicing applies only when the body had no paging fields, so a duration-sorted
            // server page is never sliced again.
            val pageResult = buildLogPage(json, result, page, size)
            Log.d("AdminRepository", "日志分页结果: total=${pageResult.total}, 本页 ${pageResult.items.size} 条, 第 ${pageResult.page}/${pageResult.totalPages} 页, remotePaged=${pageResult.remotePaged}")

            Result.success(pageResult)
        } catch (e: Exception) {
            Log.e("AdminRepository", "fetchMediaLogs error: ${e.message}", e)
            Result.failure(Exception("加载失败，请重试"))
        }
    }

    /**
     * Wrapper returning the items of a page-1, size-0 request, which is the whole list unless the
     * server paged it.
     */
    suspend fun fetchMediaLogs(userId: String? = null): Result<List<AdminMediaLog>> {
        val res = fetchMediaLogsPaged(userId, 1, 0)
        return if (res.isSuccess) Result.success(res.getOrThrow().items) else Result.failure(res.exceptionOrNull()!!)
    }

    /**
     * Unlike the other paged fetches, all three parameters must be passed explicitly.
     */
    suspend fun fetchFavoriteLogsPaged(
        userId: String?,
        page: Int,
        size: Int
    ): Result<AdminLogPage<AdminFavoriteLog>> = withContext(Dispatchers.IO) {
        try {
            // Favorites have only one legacy request, so an empty legacy body gives an empty page.
            val responseBodyStr = requestLogPageBody("favorite", userId, page, size, { uid -> apiClient.apiService.getAdminFavoriteLogs(uid) })
                ?: return@withContext Result.failure(Exception("加载失败，请重试"))
            // A blank body yields the same empty-page shape as the other log types, written with
            // named arguments.
            if (responseBodyStr.isBlank()) return@withContext Result.success(
                AdminLogPage(items = emptyList(), total = 0, page = 1, size = size, totalPages = 1, remotePaged = false)
            )

            val dataArr =
                extractJsonArray(responseBodyStr, listOf("data", "logs", "list", "items", "records"))
            val logs = ArrayList<AdminFavoriteLog>()
            for (i in 0 until dataArr.length()) {
                val itemObj = dataArr.optJSONObject(i) ?: continue
                val logId =
                    optAnyString(itemObj, "id", "_id", "log_id", "logId") ?: "fav_log_$i"
                val user = parseUserRef(itemObj)
                val media = parseMediaRef(itemObj)
                // Favorite-specific time keys are tried before the generic creation and time
                // fields.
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
                        mediaName = media.name,
                        favoriteTime = formattedTime,
                        timestamp = timestamp,
                        mediaId = media.mediaId,
                        userId = user.userId,
                        userRemark = user.remark
                    )
                )
            }
            // Sorted newest-first by parsed timestamp before buildLogPage slices it.
            logs.sortByDescending { it.timestamp }
            val pageResult = buildLogPage(responseBodyStr, logs, page, size)
            Log.d(
                "AdminRepository",
                "日志分页结果: total=${pageResult.total}, 本页 ${pageResult.items.size} 条, 第 ${pageResult.page}/${pageResult.totalPages} 页, remotePaged=${pageResult.remotePaged}"
            )
            Result.success(pageResult)
        } catch (e: Exception) {
            Log.e("AdminRepository", "fetchFavoriteLogs error: ${e.message}", e)
            Result.failure(Exception("加载失败，请重试"))
        }
    }

    /**
     * 加载收藏日志 (内部以 page=1, size=0 调用 [fetchFavoriteLogsPaged])。
     */
    suspend fun fetchFavoriteLogs(userId: String? = null): Result<List<AdminFavoriteLog>> {
        // The explicit page 1 and size 0 mean the whole list, as in the other list wrappers.
        val paged = fetchFavoriteLogsPaged(userId, page = 1, size = 0)
        return if (paged.isSuccess) {
            Result.success(paged.getOrThrow().items)
        } else {
            Result.failure(paged.exceptionOrNull()!!)
        }
    }

    /**
     * 分页获取搜索日志。[page] 从 1 起；[size]==0（或缺省）表示拉全部。
     */
    suspend fun fetchSearchLogsPaged(
        userId: String? = null, page: Int = 1, size: Int = 0
    ): Result<AdminLogPage<AdminSearchLog>> = withContext(Dispatchers.IO) {
        // Same flow as the other log types. Each entry adds a keyword and a result count, where -1
        // marks an unknown count.
        try {
            val body = requestLogPageBody("search", userId, page, size, { uid -> apiClient.apiService.getAdminSearchLogs(uid) })
                ?: return@withContext Result.failure(Exception("加载失败，请重试"))
            if (body.isBlank()) return@withContext Result.success(AdminLogPage(emptyList(), 0, 1, size, 1, false))
            val rootArray = extractJsonArray(body, listOf("data", "logs", "list", "items", "records"))

            val logs = mutableListOf<AdminSearchLog>()
            for (i in 0 until rootArray.length()) {
                val itemObj = rootArray.optJSONObject(i) ?: continue
                val id = optAnyString(itemObj, "id", "_id", "log_id", "logId") ?: "search_log_$i"
                val userRef = parseUserRef(itemObj)
                // Many keyword spellings are accepted. If none is present, a fixed placeholder is
                // shown instead of dropping the entry.
                val keyword = optAnyString(itemObj, "keyword", "keywords", "query", "search_query", "searchQuery", "search_keyword", "searchKeyword", "content", "word") ?: "未知关键词"
                val rawTimeStr = optAnyString(itemObj, "search_time", "searchTime", "searched_at", "searchedAt", "created_at", "createdAt", "time", "timestamp")
                val formattedTime = AdminFormatUtils.rawDateTime(rawTimeStr)
                val timeMillis = AdminFormatUtils.parseTimestamp(rawTimeStr)

                // 取第一个存在且非负的结果数，否则为 -1
                var resultCount = -1
                // optInt also parses numeric strings, and non-numeric text gives the -1 default,
                // so the loop moves on to the next key. For example, {"count":"abc","total":5}
                // gives 5.
                val possibleCountKeys = listOf("result_count", "resultCount", "results", "count", "total")
                for (key in possibleCountKeys) {
                    // Keys present with a JSON null are skipped, so they cannot be read as a
                    // count.
                    if (itemObj.has(key) && !itemObj.isNull(key)) {
                        val cnt = itemObj.optInt(key, -1)
                        if (cnt >= 0) { resultCount = cnt; break }
                    }
                }
                // The constructor arguments are positional, so their order must match
                // AdminSearchLog's parameters.
                logs.add(AdminSearchLog(id, userRef.username, keyword, formattedTime, timeMillis, resultCount, userRef.userId, userRef.remark))
            }
            logs.sortByDescending { it.timestamp }
            // Builds the page, logs it and wraps it in a Result in one chain.
            buildLogPage(body, logs, page, size).also {
                Log.d("AdminRepository", "日志分页结果: total=${it.total}, 本页 ${it.items.size} 条, 第 ${it.page}/${it.totalPages} 页, remotePaged=${it.remotePaged}")
            }.let { Result.success(it) }
        } catch (e: Exception) {
            Log.e("AdminRepository", "fetchSearchLogs error: ${e.message}", e)
            Result.failure(Exception("加载失败，请重试"))
        }
    }

    // 不分页，返回全部
    suspend fun fetchSearchLogs(userId: String? = null): Result<List<AdminSearchLog>> {
        // Result.map keeps any failure and replaces a success with the page's items.
        return fetchSearchLogsPaged(userId, 1, 0).map { it.items }
    }

    // 获取下载日志（按用户过滤 + 分页）
    /**
     * 分页获取下载日志。
     *
     * size 大于 0 时带分页参数请求，否则一次拉取全部。
     */
    suspend fun fetchDownloadLogsPaged(
        userId: String?,
        page: Int,
        size: Int
    ): Result<AdminLogPage<AdminDownloadLog>> {
        // Download logs skip requestLogPageBody, so the unified endpoint and its availability flag
        // are never used here. This method does not switch dispatcher itself, so the request runs
        // in the caller's coroutine context.
        return try {
            // With a positive size, page and size go to the server. Otherwise the one-argument
            // overload asks for everything.
            val response = if (size > 0) {
                apiClient.apiService.getAdminDownloadLogs(
                    userId,
                    page = page,
                    size = size
                )
            } else {
                apiClient.apiService.getAdminDownloadLogs(userId)
            }
            // A 2xx response without a body takes the failure branch, just as in fetchUsers.
            if (response.isSuccessful && response.body() != null) {
                val body = response.body()?.string().orEmpty().trim()
                if (body.isBlank()) {
                    return Result.success(
                        AdminLogPage(emptyList(), 0, 1, size, 1, false)
                    )
                }
                // downloads is added to the array keys because this endpoint may wrap its list
                // under that name.
                val root = extractJsonArray(body, listOf("data", "logs", "list", "items", "downloads"))
                val list = mutableListOf<AdminDownloadLog>()
                for (i in 0 until root.length()) {
                    val itemObj = root.optJSONObject(i) ?: continue
                    val user = parseUserRef(itemObj)
                    val media = parseMediaRef(itemObj)
                    // The id keys are download-specific. Entries without one get a positional id
                    // such as "dl_log_0".
                    val id = optAnyString(itemObj, "id", "_id", "download_id", "downloadId") ?: "dl_log_$i"
                    // 电影名称从 media 取；无名时尝试从 LocalPath 兜底
                    val videoTitle = media.name.ifBlank {
                        // Only the last path segment is kept. For example, "/sdcard/Movies/a.mp4"
                        // becomes "a.mp4".
                        optAnyString(itemObj, "LocalPath", "local_path", "localPath")?.substringAfterLast('/')?.trim().orEmpty()
                    }
                    val rawStatus = optAnyString(itemObj, "status", "state").orEmpty()
                    // Free-form server states are reduced to four labels. An unrecognised state
                    // keeps its raw text.
                    val status = formatDownloadStatus(rawStatus)
                    // The completion time wins over start, update and creation times, so a
                    // finished download shows when it finished.
                    val timeStr = optAnyString(
                        itemObj,
                        "completed_at", "completedAt",
                        "download_time", "downloadTime",
                        "started_at", "startedAt",
                        "finished_at", "finishedAt",
                        "updated_at", "updatedAt",
                        "created_at", "createdAt",
                        "time", "timestamp"
                    )
                    val displayTimestamp = AdminFormatUtils.rawDateTime(timeStr) // 下载日志：完成时间 / 初始创建时间 / 下载时间
                    list.add(
                        AdminDownloadLog(
                            id,
                            user.username,
                            videoTitle,
                            displayTimestamp,
                            AdminFormatUtils.parseTimestamp(timeStr), // 用于倒序排序
                            status,
                            media.mediaId,
                            user.userId,
                            user.remark
                        )
                    )
                }
                // The comparator orders by timestamp, newest first. A list of zero or one entries
                // needs no sort.
                if (list.size > 1) {
                    list.sortWith(AdminDownloadLogTimestampDescending())
                }
                val pageResult = buildLogPage(body, list, page, size)
                Log.d("AdminRepository", "日志分页结果: total=${pageResult.total}, 本页 ${pageResult.items.size} 条, 第 ${pageResult.page}/${pageResult.totalPages} 页, remotePaged=${pageResult.remotePaged}")
                Result.success(pageResult)
            } else {
                val code = response.code()
                Log.w("AdminRepository", "fetchDownloadLogs HTTP $code")
                when (code) {
                    // 404 and 501 are shown as "功能开发中", meaning the feature is not yet available.
                    // Every other status gets the generic message.
                    501, 404 -> Result.failure(Exception("功能开发中"))
                    else -> Result.failure(Exception("加载失败，请重试"))
                }
            }
        } catch (e: Exception) {
            Log.e("AdminRepository", "fetchDownloadLogs error: ${e.message}", e)
            // Exceptions whose message mentions 404 or 501, or already equals "功能开发中", get the
            // same not-yet-available message as the HTTP branch.
            val msg = e.message ?: ""
            when {
                msg.contains("404") || msg.contains("501") || msg == "功能开发中" ->
                    Result.failure(Exception("功能开发中"))
                else ->
                    Result.failure(Exception("加载失败，请重试"))
            }
        }
    }

    /**
     * Same wrapper pattern as fetchSearchLogs: page 1, size 0, items only.
     */
    suspend fun fetchDownloadLogs(userId: String? = null): Result<List<AdminDownloadLog>> {
        return fetchDownloadLogsPaged(userId, 1, 0).map { it.items }
    }

    /**
     * Tries the single-item delete first and the batch delete with this one id second. Both
     * requests run only when the first one fails. The failure message reports the batch status
     * code.
     */
    suspend fun deleteLog(type: String, logId: String): Result<Unit> {
        return withContext(Dispatchers.IO) {
            try {
                val service = apiClient.apiService
                // An exception here skips the batch attempt and goes straight to the catch.
                val single = service.deleteAdminLog(logId, type)
                if (single.isSuccessful) return@withContext Result.success(Unit)

                // The single id is sent as the whole id list of the batch endpoint.
                val batch = service.deleteAdminLogs(type, logId)
                if (batch.isSuccessful) return@withContext Result.success(Unit)

                Log.w(
                    "AdminRepository",
                    "deleteLog failed: single=${single.code()}, batch=${batch.code()}"
                )
                // Both status codes go to the log, but only the batch one appears in the message.
                Result.failure(Exception("服务端暂未支持删除 (HTTP ${batch.code()})"))
            } catch (e: Exception) {
                Log.e("AdminRepository", "deleteLog error: ${e.message}", e)
                // The raw exception is returned unchanged.
                Result.failure(e)
            }
        }
    }

    /**
     * 删除指定类型的日志
     * @param type 日志类型
     * @param ids 日志 ID 列表
     */
    suspend fun deleteLogs(type: String, ids: List<String>): Result<Unit> = withContext(Dispatchers.IO) { try {
        // Ids are joined with commas, so ["a","b"] is sent as "a,b". An empty list sends null
        // instead of an empty string.
        val idsParam = ids.takeIf { it.isNotEmpty() }?.joinToString(",")
        val response = apiClient.apiService.deleteAdminLogs(type, idsParam)
        if (response.isSuccessful) {
            Result.success(Unit)
        } else {
            Log.w("AdminRepository", "deleteLogs failed: HTTP ${response.code()}")
            // A non-2xx status yields the same message as deleteLog, with the status code.
            Result.failure(Exception("服务端暂未支持删除 (HTTP ${response.code()})"))
        }
    } catch (e: Exception) {
        Log.e("AdminRepository", "deleteLogs error: ${e.message}", e)
        Result.failure(e)
    } }

    // ======================================================================
    // 内部工具方法
    // ======================================================================

    /** 从响应体中取出服务端的错误说明；非 JSON 时截取前 200 个字符 */
    private fun extractServerMessage(body: String): String {
        // Returns an empty string for an empty body, so callers can fall back to their own
        // HTTP-code message.
        val text = body.trim()
        if (text.isEmpty()) {
            return ""
        }
        return try {
            // Only text starting with { is parsed. Inside it, optAnyString also matches keys
            // regardless of case or underscores, and looks in common nested objects.
            if (text.startsWith("{")) {
                optAnyString(JSONObject(text), "error", "message", "msg", "detail", "reason") ?: ""
            } else {
                // Non-JSON text such as an HTML error page is cut to 200 characters.
                text.take(200)
            }
        } catch (e: Exception) {
            // Text that starts with { but does not parse is cut to 200 characters as well.
            text.take(200)
        }
    }

    /**
     * Page metadata alone makes a body usable, even when it has no items, so {"total":0,"data":[]}
     * counts as usable. {"data":[]} does not, and that result turns the unified path off.
     */
    private fun isUsableLogBody(body: String): Boolean {
        if (parsePageMeta(body) != null) {
            return true
        }
        return extractJsonArray(body, logArrayKeys).length() > 0
    }

    /** 解析分页信息：先看顶层，再看 data / result；没有总数时返回 null */
    private fun parsePageMeta(body: String): PageMeta? {
        // Returns null unless a total of 0 or more is found. buildLogPage reads null as the server
        // having sent no paging fields.
        val text = body.trim()
        // A bare array body cannot carry paging fields.
        if (!text.startsWith("{")) {
            return null
        }
        return try {
            val root = JSONObject(text)
            // Top-level paging fields win. Otherwise they are read from a data or result object.
            // When data is an array, optJSONObject gives null and result is tried next.
            val obj = if (root.has("total") || root.has("totalPages") || root.has("total_pages")) {
                root
            } else {
                root.optJSONObject("data") ?: root.optJSONObject("result") ?: return null
            }
            // Precedence is total, then total_count, then count. -1 marks a missing total. A root
            // that has only totalPages reaches -1 and returns null.
            val total = obj.optInt("total", obj.optInt("total_count", obj.optInt("count", -1)))
            if (total < 0) {
                return null
            }
            // Precedence is page, current_page, currentPage, with a default of 1. The value is
            // raised to at least 1.
            val page = obj.optInt(
                "page",
                obj.optInt("current_page", obj.optInt("currentPage", 1))
            ).coerceAtLeast(1)
            // Precedence is size, page_size, pageSize, limit. A result of 0 means no page size was
            // given.
            val size = obj.optInt(
                "size",
                obj.optInt("page_size", obj.optInt("pageSize", obj.optInt("limit", 0)))
            )
            // A missing page count is derived by rounding up. For example, total 45 and size 20
            // give (45 + 19) / 20 = 3. With no size it is 1, and the result is never below 1.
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
        // The server's paging fields, when present, override the requested page and size and the
        // local item count.
        val meta = parsePageMeta(body)
        val hasServerMeta = meta != null
        val total = meta?.total ?: parsed.size
        // Negative sizes become 0, and 0 means everything on one page.
        val size = (meta?.size ?: requestedSize).coerceAtLeast(0)
        val totalPages = when {
            meta != null -> meta.totalPages
            // Without server metadata the page count is derived locally. For example, 45 parsed
            // items with size 20 give 3 pages.
            size > 0 -> maxOf(1, (total + size - 1) / size)
            else -> 1
        }
        val rawPage = meta?.page ?: requestedPage.coerceAtLeast(1)
        // The page is clamped into range. A request for page 5 of 3 shows page 3, and a size of 0
        // always means page 1.
        val page = if (size > 0) rawPage.coerceIn(1, totalPages) else 1
        // Local slicing happens only when the server did not page the data. Continuing the
        // example, page 3 takes items 40 to 44, which is 5 entries.
        val items = if (!hasServerMeta && size > 0) {
            val from = ((page - 1) * size).coerceIn(0, parsed.size)
            // toList copies the slice, so the page does not depend on the parsed list afterwards.
            parsed.subList(from, (from + size).coerceIn(from, parsed.size)).toList()
        } else {
            // With server metadata the parsed items already are the server's page and are returned
            // as they are.
            parsed
        }
        // remotePaged tells callers whether the paging numbers came from the server or were
        // computed here.
        return AdminLogPage(items, total, page, size, totalPages, hasServerMeta)
    }

    /** 从后端删除成功响应中提取 deleted_stats，生成人类可读摘要 */
    private fun buildDeleteSummary(body: String): String {
        // Every path that cannot read a non-empty stats object ends in the same fixed message, so
        // a successful delete always produces some text.
        return try {
            if (body.isBlank()) return "用户已删除，其所有相关数据已清除"
            val json = org.json.JSONObject(body)
            val data = json.optJSONObject("data")
            // The stats object is looked up at the top level first, then inside data, in both
            // snake_case and camelCase.
            val stats = json.optJSONObject("deleted_stats")
                ?: json.optJSONObject("deletedStats")
                ?: data?.optJSONObject("deleted_stats")
                ?: data?.optJSONObject("deletedStats")
                ?: return "用户已删除，其所有相关数据已清除"
            if (stats.length() == 0) return "用户已删除，其所有相关数据已清除"

            val parts = mutableListOf<String>()
            // The total is a Long so that summing many counts cannot overflow an Int.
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
                // Zero, negative and non-numeric counts are left out of both the list and the
                // total.
                if (v > 0) {
                    total += v
                    // Keys with no label are shown under their raw name. For example,
                    // {"favorites":3,"tokens":2} gives a total of 5 and two lines.
                    val label = labelMap[k] ?: k
                    parts.add("• $label：${v} 条")
                }
            }

            // If every count was zero, the fixed message is returned instead of an empty list.
            if (parts.isEmpty()) return "用户已删除，其所有相关数据已清除"

            "用户已删除\n清除了（共 ${total} 条）：\n" + parts.joinToString("\n")
        } catch (e: Exception) {
            android.util.Log.w("AdminRepository", "buildDeleteSummary failed: ${e.message}")
            "用户已删除，其所有相关数据已清除"
        }
    }

    /**
     * Never throws, and returns an empty array for anything it cannot use. Lookup order: the
     * caller's keys at the top level, then any top-level array, then the caller's keys and any
     * array inside common wrapper objects. So {"tags":[...],"data":{"list":[...]}} returns tags.
     */
    private fun extractJsonArray(jsonStr: String, keys: List<String>): org.json.JSONArray {
        val trimmed = jsonStr.trim()
        if (trimmed.startsWith("[")) {
            // A bare array that does not parse becomes an empty array instead of an error.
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
        // Text that is neither an array nor an object, such as plain text or HTML, yields an empty
        // array.
        return org.json.JSONArray()
    }

    // Uses the fallback request when the primary body is missing, blank or holds no log entries.
    private suspend fun requestLogArrayBody(
        primaryRequest: suspend () -> Response<ResponseBody>,
        fallbackRequest: (suspend () -> Response<ResponseBody>)? = null
    ): String? {
        // The success flag is kept apart from the body, so a 2xx response whose body could not be
        // read is still treated as success.
        var primarySucceeded = false
        var primaryBody: String? = null
        try {
            val response = primaryRequest()
            primarySucceeded = response.isSuccessful
            primaryBody = readBodyIfOk(response)
        } catch (e: Exception) {
            Log.w("AdminRepository", "primary log request error: ${e.message}")
        }

        // The fallback is wanted when the primary body is missing, blank or holds no log entries,
        // and that includes a failed primary request.
        val shouldTryFallback = primaryBody.isNullOrBlank() || isEmptyLogArrayBody(primaryBody)
        if (!shouldTryFallback || fallbackRequest == null) {
            // With no fallback, or a usable primary body, the primary outcome is returned: its
            // text (or "" if unreadable) on success, null on failure. For example, a primary 500
            // with no fallback gives null.
            return if (primarySucceeded) (primaryBody ?: "") else null
        }

        var fallbackBody: String? = null
        try {
            val fallbackResponse = fallbackRequest()
            fallbackBody = readBodyIfOk(fallbackResponse)
        } catch (e: Exception) {
            Log.w("AdminRepository", "fallback log request error: ${e.message}")
        }

        // The fallback body is used only when it actually holds log entries.
        if (!fallbackBody.isNullOrBlank() && !isEmptyLogArrayBody(fallbackBody)) {
            return fallbackBody
        }

        // If the fallback is empty too, a successful primary still wins, so the caller shows an
        // empty page instead of a failure. A failed primary gives null.
        return if (primarySucceeded) (primaryBody ?: "") else null
    }

    /**
     * Returns null for a missing or non-2xx response and for a body that could not be read. A 2xx
     * response with no body gives "". The status code is logged for failures.
     */
    private fun readBodyIfOk(response: Response<ResponseBody>?): String? {
        if (response == null) return null
        if (!response.isSuccessful) {
            Log.w("AdminRepository", "log request failed: HTTP ${response.code()}")
            return null
        }
        val body = response.body() ?: return ""
        return try {
            body.string()
        } catch (e: Exception) {
            Log.w("AdminRepository", "read body error: ${e.message}")
            null
        }
    }

    /**
     * Only the exact text [] counts as an empty bare array. Any other text starting with [ counts
     * as holding entries. An object counts as empty when none of the listed keys, and no other
     * array it contains, holds any items.
     */
    private fun isEmptyLogArrayBody(body: String): Boolean {
        val trimmed = body.trim()
        if (trimmed.isEmpty() || trimmed == "[]") return true
        if (trimmed.startsWith("[")) return false
        val extracted = extractJsonArray(trimmed, listOf("data", "logs", "history", "records", "list", "items"))
        return extracted.length() == 0
    }

    /**
     * Matching runs on trimmed lower-case text, and the first rule that matches wins. So
     * "download_failed" becomes 失败 before the "down" rule is reached, "stopped" becomes 已暂停 and
     * "running" becomes 下载中. Unmatched text is returned exactly as it arrived.
     */
    private fun formatDownloadStatus(raw: String): String {
        val s = raw.trim().lowercase()
        if (s.isEmpty()) return ""
        return when {
            s.contains("fail") || s.contains("error") || s == "失败" -> "失败"
            s.contains("pause") || s.contains("stop") || s == "已暂停" -> "已暂停"
            s.contains("complete") || s.contains("done") || s.contains("finish") || s.contains("success") || s == "已完成" -> "已完成"
            s.contains("down") || s.contains("progress") || s.contains("run") || s == "下载中" -> "下载中"
            else -> raw
        }
    }

    // Tries exact keys, then case- and underscore-insensitive matches, then common nested objects.
    private fun optAnyString(obj: JSONObject, vararg keys: String): String? {
        // First pass: exact keys in the caller's order. A key whose value is an object, an array
        // or blank text is skipped, and the next key is tried.
        for (key in keys) {
            if (obj.has(key) && !obj.isNull(key)) {
                scalarToString(obj.opt(key))?.let { return it }
            }
        }
        // Second pass: keys compared without regard to case or underscores, so "UserId" matches
        // "user_id". The match follows the object's own key order, not the caller's.
        val iterator = obj.keys()
        while (iterator.hasNext()) {
            val actualKey = iterator.next()
            for (key in keys) {
                if (actualKey.equals(key, ignoreCase = true) ||
                    actualKey.replace("_", "").equals(key.replace("_", ""), ignoreCase = true)
                ) {
                    if (!obj.isNull(actualKey)) {
                        scalarToString(obj.opt(actualKey))?.let { return it }
                    }
                }
            }
        }
        // Third pass: exact keys inside common nested objects, data among them. A nested user
        // object therefore can already answer a top-level lookup.
        for (nestedKey in listOf("profile", "user", "userInfo", "extra", "meta", "data")) {
            val nested = obj.optJSONObject(nestedKey) ?: continue
            for (key in keys) {
                if (nested.has(key) && !nested.isNull(key)) {
                    scalarToString(nested.opt(key))?.let { return it }
                }
            }
        }
        return null
    }

    /**
     * Numbers and booleans become their text, so 42 gives "42" and true gives "true". Nested
     * objects, arrays, JSON null and the strings "null" and "undefined" all count as absent.
     */
    private fun scalarToString(value: Any?): String? {
        if (value == null || value == JSONObject.NULL || value is JSONObject || value is JSONArray) return null
        val text = value.toString().trim()
        if (text.isEmpty() || text == "null" || text == "undefined") return null
        return text
    }

    /**
     * Builds the user part of a log entry. Top-level fields are tried first and a nested user
     * object second. Missing id and username become empty strings, and a blank remark becomes
     * null.
     */
    private fun parseUserRef(itemObj: JSONObject): UserRef {
        // The nested user object may be named User, user, user_info or userInfo, in that order.
        val nestedUser = itemObj.optJSONObject("User")
            ?: itemObj.optJSONObject("user")
            ?: itemObj.optJSONObject("user_info")
            ?: itemObj.optJSONObject("userInfo")
        // The nested object's own id counts only when no user-id field is found at the top level,
        // or in the nested objects optAnyString searches itself.
        val userId = optAnyString(
            itemObj,
            "user_id", "userId", "uid"
        ) ?: nestedUser?.let { optAnyString(it, "id", "user_id", "userId") } ?: ""
        // Only inside the nested user object is the plain key "name" accepted as a username.
        val username = optAnyString(
            itemObj,
            "username", "user_name", "userName", "account", "nickname"
        ) ?: nestedUser?.let {
            optAnyString(it, "username", "user_name", "userName", "account", "nickname", "name")
        } ?: ""
        // The remark is taken from the nested user object first, which also allows alias and note.
        // The top-level keys are used only when that object is missing or gives no remark.
        val remark = nestedUser?.let {
            optAnyString(
                it,
                "remark", "remarks", "user_remark", "userRemark", "remark_name", "remarkName", "alias", "note"
            )
        } ?: optAnyString(
            itemObj,
            "remark", "remarks", "user_remark", "userRemark", "remark_name", "remarkName"
        )
        // All three values are trimmed here so callers can compare them directly.
        return UserRef(userId.trim(), username.trim(), remark?.trim()?.takeIf { it.isNotBlank() })
    }

    /**
     * Builds the media part of a log entry from top-level fields or a nested media object. The id
     * is kept as sent, and the name is reduced to its last path segment.
     */
    private fun parseMediaRef(itemObj: JSONObject): MediaRef {
        // The nested object may be named Media, media, media_info or mediaInfo, in that order.
        val nestedMedia = itemObj.optJSONObject("Media")
            ?: itemObj.optJSONObject("media")
            ?: itemObj.optJSONObject("media_info")
            ?: itemObj.optJSONObject("mediaInfo")
        // The nested media id is used only when no top-level media or file id is found.
        val mediaId = optAnyString(itemObj, "media_id", "mediaId", "file_id", "fileId")
            ?: nestedMedia?.let { optAnyString(it, "id", "media_id", "mediaId") } ?: ""
        // A name from the nested media object, including its path, wins over any top-level name or
        // path field.
        val rawName = nestedMedia?.let {
            optAnyString(it, "name", "Path", "path", "file_name", "fileName", "filename", "title")
        }
            ?: optAnyString(
                itemObj,
                "media_name", "mediaName", "video_name", "videoName", "media_path", "mediaPath",
                "file_name", "fileName", "filename", "title", "LocalPath", "path"
            )
        // Directory parts are cut at both kinds of slash, so "/m/b.mp4" gives "b.mp4" and
        // "C:\\v\\a.mkv" gives "a.mkv".
        val mediaName = rawName?.substringAfterLast('/')?.substringAfterLast('\\')?.trim() ?: ""
        return MediaRef(mediaId.trim(), mediaName)
    }

    /**
     * Parse result used only inside this class. Both fields are already trimmed, and empty means
     * missing.
     */
    private class MediaRef(
        val mediaId: String,
        val name: String
    )

    /**
     * Only built by parsePageMeta, so total is at least 0, page and totalPages are at least 1, and
     * size 0 means the server gave no page size.
     */
    private data class PageMeta(
        val total: Int,
        val page: Int,
        val size: Int,
        val totalPages: Int
    )

    // 用户身份引用（解析结果）
    private class UserRef(
        val userId: String,
        val username: String,
        val remark: String?
    )
}
