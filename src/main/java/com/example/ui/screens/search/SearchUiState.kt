package com.example.ui.screens.search

import com.example.data.MediaFileItem

/**
 * 搜索页状态。Defaults describe an empty query with no search run yet.
 */
data class SearchUiState(
    val query: String = "",
    val selectedFilter: SearchFilter = SearchFilter.ALL,
    val hasSearched: Boolean = false,
    val results: List<MediaFileItem> = emptyList(),
    val isLoading: Boolean = false,
    val isLoadingMore: Boolean = false,
    val hasMore: Boolean = false,
    val error: String? = null,
    val history: List<String> = emptyList(),
)
