package com.example.data

import android.content.Context
import android.util.Log
import com.example.data.remote.ApiClient
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class AdminRepository(context: Context) {

    private val apiClient = ApiClient()

    /** user_id -> AdminUser snapshot. */
    private val cachedUsers = ConcurrentHashMap<String, AdminUser>()

    /**
     * 删除指定类型的日志
     * @param type 日志类型
     * @param ids 日志 ID 列表
     */
    suspend fun deleteLogs(type: String, ids: List<String>): Result<Unit> = withContext(Dispatchers.IO) {
        val requestBody = LogDeleteRequest(ids = ids)
        apiClient.apiService.deleteAdminLogs(type, requestBody).handleResult()
    }

    /**
     * 重置用户密码
     * @param userId 用户ID
     * @return 成功时返回新密码，失败时返回错误信息
     */
    suspend fun resetUserPassword(userId: String): Result<String> = withContext(Dispatchers.IO) {
        try {
            // Resolve actual user_id (userId may also be a username)
            val user = cachedUsers[userId]
                ?: cachedUsers.values.firstOrNull { it.id == userId || it.username == userId }
            val resolvedId = user?.id ?: userId

            Log.d("AdminRepository", "resetUserPassword: PUT /api/admin/users/$resolvedId/reset-password")

            var response = apiClient.apiService.resetUserPassword(resolvedId)
            // Fallback with username if id failed
            if (!response.isSuccessful && user != null && user.username != resolvedId) {
                val retry = apiClient.apiService.resetUserPassword(user.username)
                if (retry.isSuccessful) {
                    response = retry
                }
            }

            val bodyText = response.body()?.string().orEmpty()
            if (response.isSuccessful) {
                val newPassword = parseNewPassword(bodyText)
                // An HTTP success with no usable password is still returned as a failure.
                if (newPassword.isBlank()) {
                    Log.w("AdminRepository", "resetUserPassword succeeded but new password missing in body")
                    Result.failure(Exception("重置成功，但未获取到新密码"))
                } else {
                    Result.success(newPassword)
                }
            } else {
                val errBody = response.errorBody()?.string().orEmpty()
                Log.w("AdminRepository", "resetUserPassword failed: HTTP ${response.code()}, body=$errBody")
                // The error body is preferred, then the success body, then a generic message with
                // the HTTP code.
                val errorMsg = extractServerMessage(errBody.ifBlank { bodyText })
                Result.failure(Exception(errorMsg.ifBlank { "重置密码失败 (HTTP ${response.code()})" }))
            }
        } catch (e: Exception) {
            Log.e("AdminRepository", "resetUserPassword error: ${e.message}", e)
            Result.failure(e)
        }
    }

    private fun parseNewPassword(body: String): String {
        if (body.isBlank()) return ""
        return try {
            val json = JSONObject(body)
            val data = json.optJSONObject("data")
            // Top-level keys are checked before the "data" object, in this order. The literal
            // "null" is skipped so a JSON null never comes back as a password. Malformed JSON
            // yields "".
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

    companion object {
        @Volatile
        private var INSTANCE: AdminRepository? = null

        fun getInstance(context: Context): AdminRepository {
            return INSTANCE ?: synchronized(this) {
                // Only the application context is kept, so the singleton never holds an Activity.
                INSTANCE ?: AdminRepository(context.applicationContext).also { instance ->
                    INSTANCE = instance
                }
            }
        }
    }

    internal class MediaRef(
        val mediaId: String,
        val name: String
    )

    private data class PageMeta(
        val total: Int,
        val page: Int,
        val size: Int,
        val totalPages: Int
    )

    internal class UserRef(
        val userId: String,
        val username: String,
        val remark: String?
    )
}
