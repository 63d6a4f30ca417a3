/*
 * Display-ready video entry carrying raw fields plus preformatted size and folder text.
 */
package com.example.data

data class VideoItem(
    val id: String,
    val name: String,
    val path: String,
    val type: String,
    val sizeBytes: Long,
    val formattedSize: String,
    val formattedFolderPath: String
)
