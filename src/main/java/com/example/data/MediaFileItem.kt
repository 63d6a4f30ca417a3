/*
 * Immutable record of one media file, with its size kept both raw and preformatted.
 */
package com.example.data

/**
 * Watch values default to zero, and historyId and status default to null.
 */
data class MediaFileItem(
    val id: String,
    val name: String,
    val path: String,
    val type: String,
    val sizeBytes: Long,
    val formattedSize: String,
    val watchedAtEpochMs: Long = 0L,
    val watchDurationSeconds: Long = 0L,
    val watchPositionSeconds: Long = 0L,
    val historyId: String? = null,
    val status: String? = null,
)
