/*
 * Recovers from authentication challenges by refreshing the access token and replaying the
 * rejected request with a new Bearer header; returning null gives up, as OkHttp's Authenticator
 * contract defines. authenticate first stops once a chain holds three responses or when the
 * rejected call was itself a refresh. It then serialises work on one lock and compares the token
 * the request carried with the stored one, so only the first of several concurrent failures
 * actually refreshes. performSyncRefresh posts the refresh token to two candidate endpoints in
 * turn through a separate client, and executeRefreshRequest accepts tokens either at the top level
 * or inside data. A blank refresh token, a failed refresh or a rejected refresh call clears the
 * session through handleRefreshFailed.
 */
package com.example.data.remote

import android.util.Log
import com.example.data.local.PrefManager
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import okhttp3.Authenticator
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.Route
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * 全链路鉴权无限循环防护的核心拦截器：
 * 1. 在并发环境下使用 refreshLock 锁和入参 accessToken 快照校对，防止多请求并发刷新覆盖。
 * 2. 钉死重试次数（通过 responseCount(response) >= 3 拦截），超过重试次数直接中止。
 * 3. 鉴权接口本身返回 401 直接拦截中止并告警，防止由于鉴权接口本身 401 导致的无限重试。
 */
class TokenAuthenticator(
    private val prefManager: PrefManager,
    private val moshi: Moshi
) : Authenticator {

    companion object {
        private const val TAG = "TokenAuthenticator"
    }

    /**
     * Shared by all calls to authenticate on this instance, so only one thread at a time checks
     * and refreshes the stored tokens.
     */
    private val refreshLock = Any()

    // 独立的 OkHttpClient 用于刷新操作
    private val refreshHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .build()

    private val requestAdapter = moshi.adapter(RefreshTokenRequest::class.java)
    /**
     * Its fromJson can throw on malformed bodies; executeRefreshRequest catches that and falls
     * back to JSONObject.
     */
    private val responseAdapter = moshi.adapter(RefreshTokenResponse::class.java)

    /**
     * OkHttp passes the rejected response here. A returned request is sent as the retry, while
     * null hands the 401 back to the caller.
     */
    override fun authenticate(route: Route?, response: Response): Request? {
        // 1. 如果请求次数超过 3 次（含自身），直接停止重试
        if (responseCount(response) >= 3) {
            Log.w(TAG, "Token refresh retry limit exceeded (3), aborting to avoid infinite loop")
            return null
        }

        // 2. 如果请求本身就是刷新 Token 的接口，则刷新失败，直接中止
        val url = response.request.url.toString()
        // Both refresh paths are matched as substrings of the full URL, so any URL containing them
        // is treated as a refresh call.
        if (url.contains("/api/auth/refresh") || url.contains("/api/refresh")) {
            Log.w(TAG, "Refresh endpoint returned 401, aborting refresh")
            handleRefreshFailed()
            return null
        }

        // 获取当前发出该请求时使用的 token (请求头中的 Authorization)
        val originalAuthHeader = response.request.header("Authorization")
        // "Bearer abc" yields "abc". With no header the snapshot is null, so any stored non-blank
        // token counts as newer and the request is simply replayed with it.
        val originalAccessToken = originalAuthHeader?.removePrefix("Bearer ")?.trim()

        // 3. 串行化 token 刷新，防止多并发请求竞争刷新
        synchronized(refreshLock) {
            // Read inside the lock so it reflects any refresh another thread finished while this
            // one was waiting.
            val currentAccessToken = prefManager.getAccessToken()

            // 如果当前的 Token 已经不是发出该请求时所用的 Token，说明已经被其他并发请求刷新过了
            if (!currentAccessToken.isNullOrBlank() && currentAccessToken != originalAccessToken) {
                Log.d(TAG, "Token already refreshed by another concurrent request, retrying with current token")
                // This replays the request without refreshing. If the replay is rejected again, it
                // returns here with a longer priorResponse chain, which the limit of three bounds.
                return response.request.newBuilder()
                    .header("Authorization", "Bearer $currentAccessToken")
                    .build()
            }

            val currentRefreshToken = prefManager.getRefreshToken()
            if (currentRefreshToken.isNullOrBlank()) {
                Log.w(TAG, "Refresh token is missing or blank, unable to refresh")
                handleRefreshFailed()
                return null
            }

            // 4. 执行阻塞的刷新请求
            Log.d(TAG, "Initiating token refresh request...")
            // This runs while the lock is held, so other failing requests wait through the refresh
            // client's timeouts for each candidate URL.
            val newTokens = performSyncRefresh(currentRefreshToken)
            if (newTokens != null) {
                val (newAccessToken, newRefreshToken) = newTokens
                if (!newAccessToken.isNullOrBlank()) {
                    // 5. 刷新成功，保存新的令牌
                    prefManager.saveTokens(newAccessToken, newRefreshToken ?: currentRefreshToken)
                    Log.d(TAG, "Token refreshed successfully")

                    // 6. 使用新 Token 重试原请求
                    return response.request.newBuilder()
                        .header("Authorization", "Bearer $newAccessToken")
                        .build()
                }
            }

            Log.e(TAG, "Token refresh failed")
            handleRefreshFailed()
            return null
        }
    }

    private fun performSyncRefresh(refreshToken: String): Pair<String?, String?>? {
        // Trailing slashes are trimmed so that joining with the paths below gives a single slash.
        val base = prefManager.getBaseUrl().trimEnd('/')
        val requestBodyJson = try {
            requestAdapter.toJson(RefreshTokenRequest(refreshToken = refreshToken))
        } catch (e: Exception) {
            // If the Moshi adapter throws, the body is built by hand with only a refresh_token
            // key.
            JSONObject().put("refresh_token", refreshToken).toString()
        }

        val mediaType = "application/json; charset=utf-8".toMediaType()
        val requestBody = requestBodyJson.toRequestBody(mediaType)

        // 依次尝试两个刷新路径
        val candidates = listOf("$base/api/auth/refresh", "$base/api/refresh")
        // The second path is tried only when the first yields no usable access token, whether from
        // an HTTP error, a network failure or an unreadable body.
        for (url in candidates) {
            val result = executeRefreshRequest(url, requestBody)
            if (result != null) {
                return result
            }
        }
        return null
    }

    private fun executeRefreshRequest(url: String, requestBody: RequestBody): Pair<String?, String?>? {
        try {
            val request = Request.Builder()
                .url(url)
                .post(requestBody)
                .header("Accept", "application/json")
                .header("Content-Type", "application/json")
                .build()

            // use closes the response on every exit, including the early returns inside the block.
            refreshHttpClient.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) {
                    Log.e(TAG, "Refresh request to $url returned HTTP ${resp.code}")
                    return null
                }

                val bodyStr = resp.body?.string()
                if (bodyStr.isNullOrBlank()) return null

                // a) 优先 Moshi 强类型解析
                try {
                    val parsed = responseAdapter.fromJson(bodyStr)
                    // Elvis skips only nulls, so the lookup order is accessToken,
                    // data.accessToken, data.token, then token. An empty accessToken stops the
                    // chain, fails the blank check below and sends parsing to the JSONObject pass.
                    val access = parsed?.accessToken
                        ?: parsed?.data?.accessToken
                        ?: parsed?.data?.token
                        ?: parsed?.token
                    val refresh = parsed?.refreshToken
                        ?: parsed?.data?.refreshToken

                    if (!access.isNullOrBlank()) return Pair(access, refresh)
                } catch (e: Exception) {
                    Log.w(TAG, "Moshi parsing failed for refresh response: ${e.message}")
                }

                // b) 动态 JSONObject 回退
                try {
                    val json = JSONObject(bodyStr)
                    var access: String? = null
                    var refresh: String? = null

                    // Unlike the Moshi pass, top-level access_token and then token win before data
                    // is consulted, and blank values are discarded.
                    if (json.has("access_token")) access = json.optString("access_token").takeIf { it.isNotBlank() }
                    else if (json.has("token")) access = json.optString("token").takeIf { it.isNotBlank() }

                    if (json.has("refresh_token")) refresh = json.optString("refresh_token").takeIf { it.isNotBlank() }

                    if (json.has("data") && !json.isNull("data")) {
                        // optJSONObject returns null when data is not an object, so a string or
                        // array in data is ignored.
                        val data = json.optJSONObject("data")
                        if (data != null) {
                            if (access == null && data.has("access_token")) access = data.optString("access_token").takeIf { it.isNotBlank() }
                            if (access == null && data.has("token")) access = data.optString("token").takeIf { it.isNotBlank() }
                            if (refresh == null && data.has("refresh_token")) refresh = data.optString("refresh_token").takeIf { it.isNotBlank() }
                        }
                    }

                    if (!access.isNullOrBlank()) {
                        return Pair(access, refresh)
                    }
                } catch (je: Exception) {
                    Log.e(TAG, "JSONObject parse failed: ${je.message}")
                }
            }
        } catch (e: Exception) {
            // Request-building and network exceptions end here, and the method returns null so the
            // caller moves on to the next candidate.
            Log.e(TAG, "Network exception during token refresh at $url: ${e.message}")
        }
        return null
    }

    private fun handleRefreshFailed() {
        // 清理令牌与缓存的用户资料，并通知会话过期
        prefManager.clearTokens()
        prefManager.saveCachedProfile(null)
        AuthEventManager.notifySessionExpired()
    }

    private fun responseCount(response: Response): Int {
        // Counts this response plus every priorResponse. The first 401 gives 1, a failed retry
        // gives 2, and the next failure gives 3, which stops the loop after two retries.
        var result = 1
        var r: Response? = response.priorResponse
        while (r != null) {
            result++
            r = r.priorResponse
        }
        return result
    }
}
