package com.example.ui.screens.media.viewers

/**
 * totalSize is nullable, so readers must handle a chunk with no total.
 */
private class RangeChunk(
    val bytes: ByteArray,
    val totalSize: Long?,
    val isPartial: Boolean
)
