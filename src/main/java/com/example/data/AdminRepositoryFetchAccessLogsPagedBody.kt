package com.example.data

import okhttp3.ResponseBody
import retrofit2.Response

/** 拉取访问日志（类型 "access"）的原始响应，供 fetchAccessLogsPaged 解析。 */
suspend fun AdminRepository.fetchAccessLogsPagedBody(userId: String): Response<ResponseBody> =
    apiClient.apiService.getAdminLogsByType(
        "access",
        userId,
        null,
        null
    )
