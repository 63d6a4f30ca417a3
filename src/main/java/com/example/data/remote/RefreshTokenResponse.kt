/*
 * Holds a token response that may carry tokens at the top level or nested under data. Every field
 * is optional, and code defaults to 200.
 */
package com.example.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RefreshTokenResponse(
    @Json(name = "access_token") val accessToken: String? = null,
    @Json(name = "refresh_token") val refreshToken: String? = null,
    @Json(name = "token") val token: String? = null,
    @Json(name = "data") val data: RefreshTokenData? = null,
    @Json(name = "code") val code: Int? = 200,
    @Json(name = "message") val message: String? = null
)
