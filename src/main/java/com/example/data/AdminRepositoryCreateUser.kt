package com.example.data

import android.util.Log

suspend fun AdminRepository.createUser(
    username: String,
    password: String,
    remark: String?
): Result<Unit> = try {
    val body = linkedMapOf<String, String>(
        "username" to username.trim(),
        "password" to password
    )
    // A blank remark is left out of the body entirely; a non-blank one is trimmed.
    remark?.takeIf { it.isNotBlank() }?.let { body["remark"] = it.trim() }
    Log.d("AdminRepository", "createUser: POST /api/admin/users body length=${body.toString().length}")
    val response = apiClient.apiService.createAdminUser(body)
    // The success body is read only for its logged length; a read failure gives "" and never fails
    // the call.
    val bodyText = try { response.body()?.string().orEmpty() } catch (e: Exception) { "" }
    Log.d("AdminRepository", "createUser response code=${response.code()}, body length=${bodyText.length}")
    if (response.isSuccessful) {
        Result.success(Unit)
    } else {
        val errorBody = try { response.errorBody()?.string().orEmpty() } catch (e: Exception) { "" }
        val msg = extractServerMessage(errorBody).takeIf { it.isNotBlank() }
            ?: "创建失败 (HTTP ${response.code()})"
        Result.failure(Exception(msg))
    }
} catch (e: Exception) {
    Log.e("AdminRepository", "createUser error: ${e.message}", e)
    // Thrown errors collapse to one generic message; details stay in the log.
    Result.failure(Exception("网络异常，创建用户失败"))
}
