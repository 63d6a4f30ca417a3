/*
 * Reply to a NAS action: an optional numeric code and a message, both null when the server leaves
 * them out.
 */
package com.example.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class NasActionResponse(
    @Json(name = "code") val code: Int? = null,
    @Json(name = "message") val message: String? = null
)
