/*
 * Immutable state snapshot for a media history screen: loaded files, loading and error flags, the
 * item open in each viewer, and multi-selection.
 */
package com.example.ui.screens.media

import com.example.data.MediaFileItem

data class HistoryUiState(
    val files: List<MediaFileItem> = emptyList(),
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val activeVideo: MediaFileItem? = null,
    val activeImageId: String? = null,
    val activeGif: MediaFileItem? = null,
    val activeText: MediaFileItem? = null,
    val selectionMode: Boolean = false,
    val selectedIds: Set<String> = emptySet(),
    val actionMessage: String? = null
)
