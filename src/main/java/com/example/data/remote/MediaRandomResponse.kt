package com.example.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * The random list may come under data, list or items.
 */
@JsonClass(generateAdapter = true)
data class MediaRandomResponse(
    @Json(name = "data") val data: List<MediaItemModel>? = null,
    @Json(name = "list") val list: List<MediaItemModel>? = null,
    @Json(name = "items") val items: List<MediaItemModel>? = null
)
