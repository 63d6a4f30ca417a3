package com.example.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Code defaults to 200 only when its key is absent. Status keys may come at the top level or
 * inside data.
 */
@JsonClass(generateAdapter = true)
data class NasStatusResponse(
    @Json(name = "code") val code: Int? = 200,
    @Json(name = "message") val message: String? = null,
    @Json(name = "data") val data: NasStatusData? = null,

    // The same status keys, read at the top level without the data wrapper
    @Json(name = "status") val status: String? = null,
    @Json(name = "uptime") val uptime: String? = null,
    @Json(name = "uptime_seconds") val uptimeSeconds: Long? = null,
    @Json(name = "is_online") val isOnline: Boolean? = null,
    @Json(name = "power") val power: String? = null
)
