/*
 * Holds one immutable snapshot of the media list with its loading and error flags, the open item
 * per viewer kind, and the selection state.
 */
package com.example.ui.screens.media

import com.example.data.MediaFileItem

/**
 * The defaults give an empty, idle state with nothing open or selected, and since every property
 * is a val, changes are made by copy().
 */
data class FavoritesUiState(
    val files: List<MediaFileItem> = emptyList(),
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val activeVideo: MediaFileItem? = null,
    val activeImageId: String? = null,
    val activeGif: MediaFileItem? = null,
    val activeText: MediaFileItem? = null,
    val selectionMode: Boolean = false,
    val selectedIds: Set<String> = emptySet(),
    val isMutating: Boolean = false,
    val actionMessage: String? = null
)
