package com.example.data

import android.util.Log

suspend fun AdminRepository.updateUserRemark(remark: String, userId: String): Result<Unit> {
    return try {
        // A blank remark is cached as null, but the request body still sends the trimmed string,
        // which may be empty.
        val remarkValue = remark.trim().takeIf { it.isNotBlank() }
        val cachedUser = cachedUsers[userId]
            ?: cachedUsers.values.firstOrNull { it.id == userId || it.username == userId }
        // Uses the cached user's id when either lookup matches, otherwise the caller's value
        // unchanged.
        val remarkRequestUserId = cachedUser?.id ?: userId

        val body = mapOf(
            "remark" to remark.trim(),
            "remarks" to remark.trim()
        )
        Log.d("AdminRepository", "updateUserRemark: PUT /api/admin/users/$remarkRequestUserId/remark body length=${body.toString().length}")

        var resp = apiClient.apiService.updateUserRemark(remarkRequestUserId, body)
        // Retries once by username, and only if it differs from the first path. A failed retry
        // keeps the first response, so its code is reported.
        if (!resp.isSuccessful && cachedUser != null && cachedUser.username != remarkRequestUserId) {
            Log.d("AdminRepository", "updateUserRemark retry with username path /api/admin/users/${cachedUser.username}/remark")
            val retryResp = apiClient.apiService.updateUserRemark(cachedUser.username, body)
            if (retryResp.isSuccessful) resp = retryResp
        }

        val responseCode = resp.code()
        val responseBody = resp.body()?.string()
        Log.d(
            "AdminRepository",
            "updateUserRemark response code: $responseCode, body length: ${responseBody?.length ?: 0}"
        )

        if (resp.isSuccessful) {
            if (cachedUser != null) {
                val updatedUser = cachedUser.copy(remark = remarkValue)
                // Stored under every key it may be looked up by, so any later lookup sees the new
                // remark.
                cachedUsers[cachedUser.id] = updatedUser
                cachedUsers[cachedUser.username] = updatedUser
                cachedUsers[userId] = updatedUser
                cachedUsers[remarkRequestUserId] = updatedUser
            } else {
                // With nothing cached, userId stands in as both lookup key and username.
                val fallbackUser = AdminUser(
                    id = remarkRequestUserId,
                    username = userId,
                    role = "User",
                    isOnline = false,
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
            Result.failure(Exception("修改备注失败 (HTTP $responseCode)"))
        }
    } catch (e: Exception) {
        Log.e("AdminRepository", "updateUserRemark error: ${e.message}", e)
        Result.failure(e)
    }
}
