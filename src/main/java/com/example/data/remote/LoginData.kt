/*
 * Every field is nullable with a null default, so any key absent from the JSON leaves that
 * property null. Both "user" and "userInfo" map to the same LoginUserInfo type, and "role" and
 * "roles" are kept as separate properties.
 */
package com.example.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class LoginData(
    @Json(name = "access_token") val accessToken: String? = null,
    @Json(name = "refresh_token") val refreshToken: String? = null,
    @Json(name = "token") val token: String? = null,
    @Json(name = "username") val username: String? = null,
    @Json(name = "role") val role: String? = null,
    @Json(name = "roles") val roles: List<String>? = null,
    @Json(name = "is_admin") val isAdmin: Boolean? = null,
    // 用户信息子对象
    @Json(name = "user") val user: LoginUserInfo? = null,
    // 另一种字段名下的用户信息
    @Json(name = "userInfo") val userInfo: LoginUserInfo? = null
)
