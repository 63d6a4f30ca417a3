package com.example.data

import android.content.Context
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Kept as one shared instance per process through getInstance. It holds only the application
 * context, so no Activity is retained.
 */
class AdminRepository(private val context: Context) {

    companion object {
        private const val TAG = "AdminRepository"

        /**
         * Volatile lets a thread that skips the lock still see a fully built instance.
         */
        @Volatile
        private var instance: AdminRepository? = null

        fun getInstance(context: Context): AdminRepository {
            // Double-checked: the second null test inside the lock stops two racing threads from
            // each creating an instance.
            return instance ?: synchronized(this) {
                instance ?: AdminRepository(context.applicationContext).also { instance = it }
            }
        }
    }

    // 用户身份引用（解析结果）
    private class UserRef(val userId: String, val username: String, val remark: String?)

    suspend fun fetchLoginLogsPaged(
        userId: String? = null,
        page: Int = 1,
        size: Int = 0
    ): Result<AdminLogPage<AdminLoginLog>> {
        /**
         * The request and JSON parsing run on the IO dispatcher, so callers may invoke this from
         * the main thread.
         */
        return withContext(Dispatchers.IO) {
            try {
                val bodyStr = requestLogPageBody(
                    "login", userId, page, size,
                    { json -> json.optJSONArray("logs")?.toString() }
                )
                // A null body is a failure, but a blank body is an empty page, so an empty log is
                // not reported as an error.
                if (bodyStr == null) return@withContext Result.failure(Exception("加载失败，请重试"))
                if (bodyStr.isBlank()) return@withContext Result.success(
                    AdminLogPage(emptyList(), 0, 1, size, 1, false)
                )
                
                // The first key in this list that holds an array wins.
                val jsonArray = extractJsonArray(bodyStr, listOf("data", "logs", "list", "items"))
                val list = mutableListOf<AdminLoginLog>()
                
                for (i in 0 until jsonArray.length()) {
                    // Entries that are not objects are skipped, but i still advances, so fallback
                    // ids keep their array position.
                    val itemObj = jsonArray.optJSONObject(i) ?: continue
                    // Fallback ids are unique only within one response. The same index on another
                    // page gives the same id.
                    val id = optAnyString(itemObj, "id", "_id", "log_id", "logId") ?: "login_log_$i"
                    val ref = parseUserRef(itemObj)
                    // login_time is preferred, and creation time is used only when it is absent.
                    val rawTime = optAnyString(itemObj, "login_time", "loginTime", "created_at", "createdAt", "time", "timestamp")

                    // Missing fields become empty strings, except ip, which gets a visible
                    // placeholder.
                    list.add(
                        AdminLoginLog(
                            id = id,
                            username = ref.username,
                            loginTime = AdminFormatUtils.rawDateTime(rawTime),
                            ip = optAnyString(itemObj, "ip", "ip_address", "client_ip") ?: "未知 IP",
                            location = optAnyString(itemObj, "location", "geo", "city", "country", "region") ?: "",
                            deviceInfo = optAnyString(itemObj, "device", "device_info", "deviceInfo", "user_agent", "ua", "os") ?: "",
                            loginTimestamp = AdminFormatUtils.parseTimestamp(rawTime),
                            userId = ref.userId,
                            userRemark = ref.remark,
                            deviceModel = optAnyString(itemObj, "device_model", "deviceModel", "phone_model", "phoneModel", "model") ?: "",
                            deviceBrand = optAnyString(itemObj, "device_brand", "deviceBrand", "brand") ?: "",
                            osVersion = optAnyString(itemObj, "os_version", "osVersion", "system_version", "android_version") ?: "",
                            appVersion = optAnyString(itemObj, "app_version", "appVersion", "client_version", "clientVersion") ?: "",
                            network = optAnyString(itemObj, "network", "network_type", "networkType", "net") ?: "",
                            screen = optAnyString(itemObj, "screen", "screen_resolution", "screenResolution", "resolution", "screen_size") ?: "",
                            language = optAnyString(itemObj, "language", "lang", "locale", "x_language") ?: ""
                        )
                    )
                }
                
                // 按时间降序排序
                list.sortByDescending { it.loginTimestamp }

                // The list is already sorted newest first, but only within this response and not
                // across pages.
                val pg = buildLogPage(bodyStr, list, page, size)
                Log.d(
                    TAG, "日志分页结果: total=${pg.total}, 本页 ${pg.items.size} 条, " +
                            "第 ${pg.page}/${pg.totalPages} 页, remotePaged=${pg.remotePaged}"
                )
                Result.success(pg)
            } catch (e: Exception) {
                // The real error is only logged. Callers always get the same generic message.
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
        return withContext(Dispatchers.IO) {
            try {
                val bodyStr = requestLogPageBody(
                    "access", userId, page, size,
                    { json -> json.optJSONArray("logs")?.toString() }
                )
                if (bodyStr == null) return@withContext Result.failure(Exception("加载失败，请重试"))
                if (bodyStr.isBlank()) return@withContext Result.success(
                    AdminLogPage(emptyList(), 0, 1, size, 1, false)
                )

                val jsonArray = extractJsonArray(bodyStr, listOf("data", "logs", "list", "items"))
                val list = mutableListOf<AdminLoginLog>()

                for (i in 0 until jsonArray.length()) {
                    val itemObj = jsonArray.optJSONObject(i) ?: continue
                    // The access_ prefix keeps fallback ids apart from those of login logs.
                    val id = optAnyString(itemObj, "id", "_id", "log_id", "logId") ?: "access_log_$i"
                    val ref = parseUserRef(itemObj)
                    // Access records have no login_time keys, so creation time comes first here.
                    val rawTime = optAnyString(itemObj, "created_at", "createdAt", "time", "timestamp")

                    list.add(
                        AdminLoginLog(
                            id = id,
                            username = ref.username,
                            loginTime = AdminFormatUtils.rawDateTime(rawTime),
                            ip = optAnyString(itemObj, "ip", "ip_address", "client_ip") ?: "未知 IP",
                            location = optAnyString(itemObj, "location", "geo", "city", "country", "region") ?: "",
                            deviceInfo = optAnyString(itemObj, "device", "device_info", "deviceInfo", "user_agent", "ua", "os") ?: "",
                            loginTimestamp = AdminFormatUtils.parseTimestamp(rawTime),
                            userId = ref.userId,
                            userRemark = ref.remark,
                            deviceModel = optAnyString(itemObj, "device_model", "deviceModel", "phone_model", "phoneModel", "model") ?: "",
                            deviceBrand = optAnyString(itemObj, "device_brand", "deviceBrand", "brand") ?: "",
                            osVersion = optAnyString(itemObj, "os_version", "osVersion", "system_version", "android_version") ?: "",
                            appVersion = optAnyString(itemObj, "app_version", "appVersion", "client_version", "clientVersion") ?: "",
                            network = optAnyString(itemObj, "network", "network_type", "networkType", "net") ?: "",
                            screen = optAnyString(itemObj, "screen", "screen_resolution", "screenResolution", "resolution", "screen_size") ?: "",
                            language = optAnyString(itemObj, "language", "lang", "locale", "x_language") ?: "",
                            launchSource = optAnyString(itemObj, "source", "launch", "launch_source", "open_source", "openSource") ?: ""
                        )
                    )
                }

                // 按时间降序排序
                list.sortByDescending { it.loginTimestamp }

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

}
