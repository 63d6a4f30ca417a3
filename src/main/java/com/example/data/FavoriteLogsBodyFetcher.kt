package com.example.data

import okhttp3.ResponseBody
import retrofit2.Response

class FavoriteLogsBodyFetcher(private val repository: AdminRepository) {
    /**
     * Returns the raw response unchecked; callers test the status and close the body.
     */
    suspend operator fun invoke(userId: String): Response<ResponseBody> {
        return repository.apiClient.apiService.getAdminFavoriteLogs(userId)
    }
}
