/*
 * Holds the immutable screen state for browsing media folders: the current path, its folders and
 * files, loading, paging and refresh flags, shuffle status, and which item is open.
 */
package com.example.ui.screens.media

import com.example.data.FolderItem
import com.example.data.MediaFileItem
import com.example.data.MediaType

/**
 * Defaults describe an empty, idle video listing on page 1, with nothing open and every nullable
 * field null.
 */
data class MediaBrowserUiState(
    val mediaType: MediaType = MediaType.VIDEO,
    val currentPath: String = "",
    val pathSegments: List<String> = emptyList(),
    val folders: List<FolderItem> = emptyList(),
    val files: List<MediaFileItem> = emptyList(),
    val isLoading: Boolean = false,
    val isLoadingMore: Boolean = false,
    val hasMore: Boolean = false,
    val currentPage: Int = 1,
    val errorMessage: String? = null,
    val isRefreshing: Boolean = false,
    val indexVersion: Int = 0,
    val total: Int = 0,
    val canShuffle: Boolean = false,
    val shuffleToken: Int = 0,
    val isShuffling: Boolean = false,
    val activeVideo: MediaFileItem? = null,
    val activeImageIndex: Int? = null,
    val activeGif: MediaFileItem? = null,
    val activeText: MediaFileItem? = null
)
