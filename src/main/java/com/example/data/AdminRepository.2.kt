package com.example.data

import android.content.Context
import android.util.Log

import com.example.data.remote.ApiClient

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.ResponseBody
import org.json.JSONObject

import retrofit2.Response

/**
 * Admin 后台数据访问层。
 *
 * 集中成一个单例，基于 [ApiClient] 的 ApiService。
 */
class AdminRepository(context: Context) {

    private val apiClient = ApiClient.getInstance(context)

    /**
     * Volatile so a flag cleared on one IO thread is seen by calls on other threads.
     */
    @Volatile
    private var unifiedLogsPathAvailable = true

    /** 先请求统一日志入口；不可用或没有日志数据时降级到旧路径。 */
    private suspend fun requestLogPageBody(
        type: String,
        userId: String,
        page: Int,
        size: Int,
        legacy: suspend (String) -> Response<ResponseBody>,
        legacyFallback: (suspend (String) -> Response<ResponseBody>)? = null,
        sort: String? = null
    ): String {
        // A size of 0 or less always skips the unified path.
        val unified: Response<ResponseBody>? = if (size > 0 && unifiedLogsPathAvailable) {
            try {
                apiClient.apiService.getAdminLogsByType(type, userId, page, size, sort)
            } catch (e: Exception) {
                Log.w("AdminRepository", "unified logs request error: ${e.message}")
                // A thrown exception also falls back for this call only, without disabling the
                // unified path.
                null
            }
        } else null

        if (unified != null) {
            if (unified.isSuccessful) {
                // A body that fails to read counts as empty and falls through to the same
                // fallback.
                val body = try { unified.body()?.string() } catch (_: Exception) { null }
                if (!body.isNullOrBlank() && isUsableLogBody(body)) return body
                Log.w("AdminRepository", "统一入口 /api/admin/logs/$type 返回 200 但没有日志数据，降级到旧路径")
                // Disables the unified path for the life of this instance, which is normally the
                // process-wide singleton. Every later call goes straight to the legacy path, and
                // nothing ever sets the flag back to true.
                unifiedLogsPathAvailable = false
            } else if (unified.code() == 404 || unified.code() == 405) {
                Log.w("AdminRepository", "统一入口 /api/admin/logs/$type 不可用 (HTTP ${unified.code()})，降级到旧路径")
                unifiedLogsPathAvailable = false
            } else {
                // Other HTTP errors leave the flag unchanged, so only this call falls back and the
                // next call tries the unified path again.
                Log.w("AdminRepository", "统一入口 /api/admin/logs/$type 请求失败 (HTTP ${unified.code()})，本次降级到旧路径")
            }
        }
        return requestLogArrayBody(
            { legacy(userId) },
            legacyFallback?.let { fb -> suspend { fb(userId) } }
        )
    }

    /** 今日数据汇总。 */
    suspend fun fetchTodayStats(excludeAdmins: Boolean = false): Result<AdminTodayStats> = withContext(Dispatchers.IO) {
        try {
            val response = apiClient.apiService.getAdminTodayStats(if (excludeAdmins) 1 else null)
            if (!response.isSuccessful) {
                return@withContext Result.failure(Exception("加载失败（HTTP ${response.code()}）"))
            }
            val body = response.body()?.string().orEmpty()
            if (body.isBlank()) return@withContext Result.failure(Exception("加载失败，请重试"))
            // Missing fields default to 0, while malformed JSON throws and ends in the generic
            // failure.
            val json = JSONObject(body)
            Result.success(
                AdminTodayStats(
                    loginUsers = json.optInt("loginUsers", 0),
                    loginCount = json.optInt("loginCount", 0),
                    loginTotal = json.optInt("loginTotal", 0),
                    mediaDistinct = json.optInt("mediaDistinct", 0),
                    mediaViews = json.optInt("mediaViews", 0),
                    mediaTotal = json.optInt("mediaTotal", 0),
                    favorites = json.optInt("favorites", 0),
                    favoriteTotal = json.optInt("favoriteTotal", 0),
                    searches = json.optInt("searches", 0),
                    searchTotal = json.optInt("searchTotal", 0),
                    downloads = json.optInt("downloads", 0),
                    downloadTotal = json.optInt("downloadTotal", 0),
                    activeUsers = json.optInt("activeUsers", 0)
                )
            )
        } catch (e: Exception) {
            Log.e("AdminRepository", "fetchTodayStats error: ${e.message}", e)
            Result.failure(Exception("加载失败，请重试"))
        }
    }

    companion object {
        @Volatile private var instance: AdminRepository? = null

        fun getInstance(context: Context): AdminRepository {
            return instance ?: synchronized(this) {
                // Holds the application context, so the singleton never keeps an Activity alive.
                instance ?: AdminRepository(context.applicationContext).also { instance = it }
            }
        }
    }
}
