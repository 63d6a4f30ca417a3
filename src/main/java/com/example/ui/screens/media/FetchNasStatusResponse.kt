package com.example.ui.screens.media

import com.example.data.remote.NasStatusResponse
import retrofit2.Response

/**
 * Returns the raw Retrofit Response, so HTTP error codes arrive unthrown and callers must check
 * them.
 */
private suspend fun MediaBrowserViewModel.fetchNasStatusResponse(): Response<NasStatusResponse> {
    return apiClient.apiService.getNasStatus()
}
