package com.example.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** 定位上传请求体。 */
@JsonClass(generateAdapter = true)
data class LocationUploadRequest(
    @Json(name = "latitude") val latitude: Double,
    @Json(name = "longitude") val longitude: Double,
    @Json(name = "source") val source: String
)
