package com.example.ui.screens.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.example.data.MediaFileItem
import com.example.data.MediaRepository
import com.example.media.LocalThumbnailManager

private class SearchResultItem(
    private val items: List<MediaFileItem>,
    private val thumbnailManager: LocalThumbnailManager,
    private val authToken: String,
    private val uiState: State<SearchUiState>,
    private val mediaRepository: MediaRepository,
    private val activeVideo: MutableState<MediaFileItem?>,
    private val activeGif: MutableState<MediaFileItem?>,
    private val activeText: MutableState<MediaFileItem?>,
    private val activeImageIndex: MutableIntState
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Reading the state value here makes this row recompose when the query changes, keeping
        // the highlight current.
        val highlightQuery = uiState.value.query
        val itemStreamUrl = mediaRepository.streamUrl(item.id)
        // Not keyed on the active-viewer states; the click reads uiState only when invoked, so it
        // sees the latest results.
        val itemClick = remember(item, uiState) {
            SearchResultClick(item, activeVideo, activeGif, activeText, uiState, activeImageIndex)
        }
        SearchResultRow(item, highlightQuery, thumbnailManager, authToken, itemStreamUrl, itemClick)
    }
}
