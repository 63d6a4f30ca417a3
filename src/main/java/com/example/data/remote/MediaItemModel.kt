/*
 * Describes one media entry from JSON; id is the only non-null field, so Moshi fails decoding when
 * it is missing or null.
 */
package com.example.data.remote

@com.squareup.moshi.JsonClass(generateAdapter = true)
data class MediaItemModel(
    @com.squareup.moshi.Json(name = "id") val id: String,
    @com.squareup.moshi.Json(name = "name") val name: String? = null,
    @com.squareup.moshi.Json(name = "path") val path: String? = null,
    @com.squareup.moshi.Json(name = "type") val type: String? = null,
    @com.squareup.moshi.Json(name = "size") val size: Long? = null
)
