package com.example.data

import okhttp3.ResponseBody
import retrofit2.Response

class LogPageFallback(
    private val legacyFallback: suspend (userId: String) -> Response<ResponseBody>,
    private val userId: String
) {
    /**
     * The user id is fixed at construction, so every call requests the same user.
     */
    suspend operator fun invoke(): Response<ResponseBody> = legacyFallback(userId)
}
