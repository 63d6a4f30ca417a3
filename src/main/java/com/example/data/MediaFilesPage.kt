/*
 * Pairs a list of media files with a boolean hasMore flag.
 */
package com.example.data

data class MediaFilesPage(
    val files: List<MediaFileItem>,
    val hasMore: Boolean
)
