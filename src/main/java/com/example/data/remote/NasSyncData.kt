/*
 * Holds a file total, per-type stats and a scan time string; every field is nullable and defaults
 * to null.
 */
package com.example.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class NasSyncData(
    @Json(name = "total_files")
    val totalFiles: Int? = null,
    @Json(name = "stats")
    val stats: NasSyncStats? = null,
    @Json(name = "scanned_at")
    val scannedAt: String? = null
)
