/*
 * Counts items by type (video, image, gif, txt and other), each a nullable Int that defaults to 0.
 */
package com.example.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class NasSyncStats(
    @Json(name = "video")
    val video: Int? = 0,
    @Json(name = "image")
    val image: Int? = 0,
    @Json(name = "gif")
    val gif: Int? = 0,
    @Json(name = "txt")
    val txt: Int? = 0,
    @Json(name = "other")
    val other: Int? = 0
)
