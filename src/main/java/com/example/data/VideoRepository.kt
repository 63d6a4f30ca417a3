/*
 * Wraps the API's random-media call into a Result of VideoItem lists and builds stream URLs from
 * the stored base URL. fetchRandomVideos maps each raw item through toVideoItem and separates
 * index-updating 503 responses from other HTTP failures. It also turns thrown errors into
 * failures, except cancellation, which is rethrown. buildStreamUrl calls getBaseUrl on each call
 * rather than caching the value.
 */
package com.example.data

import android.content.Context
import android.util.Log

import com.example.data.local.PrefManager
import com.example.data.remote.ApiClient
import kotlinx.coroutines.CancellationException

/**
 * Repository for fetching random video lists and building stream URLs.
 */
class VideoRepository(private val context: Context) {

    private val prefManager = PrefManager(context)
    private val apiClient = ApiClient.getInstance(context)

    /**
     * Fetches a page of random videos, optionally continuing after the given id.
     */
    suspend fun fetchRandomVideos(page: Int = 1, afterId: String? = null): Result<List<VideoItem>> {
        return try {
            val response = apiClient.apiService.getRandomMediaList(page = page, afterId = afterId)
            if (response.isSuccessful && response.body() != null) {
                val body = response.body()!!
                // The list may arrive under data, list or items. The first non-null one wins, and
                // an empty list is used if all are absent.
                val rawList = body.data ?: body.list ?: body.items ?: emptyList()
                val videos = rawList.map { it.toVideoItem() }
                Log.d(TAG, "Fetched ${videos.size} videos (page=$page, afterId=$afterId)")
                Result.success(videos)
            } else {
                val responseCode = response.code()
                // The error body is read once here, because the index check and the message both
                // need the same text.
                val errorRaw = response.errorBody()?.string().orEmpty()
                // Only a 503 whose body passes isIndexUpdatingBody gets the special failure from
                // indexUpdatingException. Every other error becomes a generic exception holding
                // the code and body.
                if (responseCode == 503 && isIndexUpdatingBody(errorRaw)) {
                    Log.w(TAG, "Random videos blocked: index is updating")
                    Result.failure(indexUpdatingException(errorRaw))
                } else {
                    val errorMsg = "HTTP $responseCode: $errorRaw"
                    Log.w(TAG, "Fetch videos failed: $errorMsg")
                    Result.failure(Exception(errorMsg))
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Log.e(TAG, "Exception during fetchRandomVideos: ${e.message}", e)
            Result.failure(e)
        }
    }

    /**
     * Builds the stream URL for a video from the configured base URL.
     */
    fun buildStreamUrl(videoId: String): String {
        // Trailing slashes are trimmed to avoid a double slash, e.g. base "srv/" with id "42"
        // gives "srv/api/media/stream/42".
        val baseUrl = prefManager.getBaseUrl().trimEnd('/')
        return "$baseUrl/api/media/stream/$videoId"
    }

    companion object {
        private const val TAG = "VideoRepository"
    }
}
