/*
 * Declares the login response body that Moshi maps through the adapter requested by @JsonClass.
 * Any key absent from the JSON takes the default below, so code becomes 200 and every other
 * property is null.
 */
package com.example.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class LoginResponse(
    @Json(name = "code") val code: Int? = 200,
    @Json(name = "message") val message: String? = null,
    @Json(name = "data") val data: LoginData? = null,
    @Json(name = "access_token") val accessToken: String? = null,
    @Json(name = "refresh_token") val refreshToken: String? = null,
    @Json(name = "role") val role: String? = null,
    @Json(name = "roles") val roles: List<String>? = null,
    @Json(name = "is_admin") val isAdmin: Boolean? = null,
    @Json(name = "user") val user: LoginUserInfo? = null,
    @Json(name = "userInfo") val userInfo: LoginUserInfo? = null
)
