/*
 * Models a response envelope with a code, a message and a nested data object, plus top-level
 * copies of the file total, stats and scan time; code defaults to 200, everything else to null.
 */
package com.example.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class NasSyncResponse(
    @Json(name = "code")
    val code: Int? = 200,
    @Json(name = "message")
    val message: String? = null,
    @Json(name = "data")
    val data: NasSyncData? = null,
    @Json(name = "total_files")
    val totalFiles: Int? = null,
    @Json(name = "stats")
    val stats: NasSyncStats? = null,
    @Json(name = "scanned_at")
    val scannedAt: String? = null
)
