/*
 * Maps a profile response whose keys may sit at the top level or inside data; every property
 * defaults to null, so any subset of keys parses. code, message and createdAt exist only at the
 * top level, while nickname exists only in UserProfileData.
 */
package com.example.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Every field is optional; the profile keys may come at the top level or inside data.
 */
@JsonClass(generateAdapter = true)
data class UserProfileResponse(
    @Json(name = "code") val code: Int? = null,
    @Json(name = "message") val message: String? = null,
    @Json(name = "data") val data: UserProfileData? = null,
    @Json(name = "username") val username: String? = null,
    @Json(name = "avatar") val avatar: String? = null,
    @Json(name = "role") val role: String? = null,
    @Json(name = "roles") val roles: List<String>? = null,
    @Json(name = "is_admin") val isAdmin: Boolean? = null,
    @Json(name = "created_at") val createdAt: String? = null
)

/**
 * Because every field defaults to null, its adapter can begin from UserProfileData() and copy in
 * each key it finds.
 */
@JsonClass(generateAdapter = true)
data class UserProfileData(
    @Json(name = "username") val username: String? = null,
    @Json(name = "nickname") val nickname: String? = null,
    @Json(name = "avatar") val avatar: String? = null,
    @Json(name = "role") val role: String? = null,
    @Json(name = "roles") val roles: List<String>? = null,
    @Json(name = "is_admin") val isAdmin: Boolean? = null
)
