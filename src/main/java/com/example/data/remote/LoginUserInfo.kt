/*
 * Holds the user fields of a login reply, each read from the JSON key in its annotation; every
 * field defaults to null.
 */
package com.example.data.remote

@com.squareup.moshi.JsonClass(generateAdapter = true)
data class LoginUserInfo(
    @com.squareup.moshi.Json(name = "id") val id: Any? = null,
    @com.squareup.moshi.Json(name = "username") val username: String? = null,
    @com.squareup.moshi.Json(name = "role") val role: String? = null,
    @com.squareup.moshi.Json(name = "roles") val roles: List<String>? = null,
    @com.squareup.moshi.Json(name = "is_admin") val isAdmin: Boolean? = null
)
