package com.example.ui.screens.media.viewers

/**
 * date is kept as text, so it can't be compared as time directly.
 */
private data class ReaderBookmark(
    val position: Int,
    val date: String,
    val preview: String
)
