/*
 * Holds five nullable status fields read from JSON, each defaulting to null and bound to the
 * snake_case key its annotation names.
 */
package com.example.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class NasStatusData(
    @Json(name = "status") val status: String? = null,
    @Json(name = "uptime") val uptime: String? = null,
    @Json(name = "uptime_seconds") val uptimeSeconds: Long? = null,
    @Json(name = "is_online") val isOnline: Boolean? = null,
    @Json(name = "power") val power: String? = null
)
