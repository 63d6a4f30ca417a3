package com.example.data

import android.util.Log

suspend fun AdminRepository.deleteLogs(
    ids: List<String>,
    type: String
): Result<Unit> = try {
    // An empty list sends null for ids, not an empty string.
    val idsParam = ids.takeIf { it.isNotEmpty() }?.joinToString(",")
    val response = apiClient.apiService.deleteAdminLogs(type, idsParam)
    if (response.isSuccessful) {
        Result.success(Unit)
    } else {
        Log.w("AdminRepository", "deleteLogs failed: HTTP ${response.code()}")
        Result.failure(Exception("服务端暂未支持删除 (HTTP ${response.code()})"))
    }
} catch (e: Exception) {
    Log.e("AdminRepository", "deleteLogs error: ${e.message}", e)
    // Unlike the HTTP-error branch, a thrown exception is returned unchanged.
    Result.failure(e)
}
