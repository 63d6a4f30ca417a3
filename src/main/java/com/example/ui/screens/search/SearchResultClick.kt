package com.example.ui.screens.search

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.example.data.MediaFileItem
import com.example.data.MediaType

private class SearchResultClick(
    private val item: MediaFileItem,
    private val activeVideo: MutableState<MediaFileItem?>,
    private val activeGif: MutableState<MediaFileItem?>,
    private val activeText: MutableState<MediaFileItem?>,
    private val uiState: State<SearchUiState>,
    private val activeImageIndex: MutableIntState
) : () -> Unit {
    override fun invoke() {
        // Picks which viewer state to set from the item's type; IMAGE sets an index instead.
        when (MediaType.fromApiType(item.type)) {
            MediaType.VIDEO -> activeVideo.value = item
            MediaType.GIF -> activeGif.value = item
            MediaType.TEXT -> activeText.value = item
            MediaType.IMAGE -> {
                // Position of this item among the image results only
                val images = uiState.value.results.filter {
                    MediaType.fromApiType(it.type) == MediaType.IMAGE
                }
                // Results are read at click time; an item not found there gives -1, which is
                // coerced to the first image.
                activeImageIndex.intValue = images.indexOfFirst { it.id == item.id }.coerceAtLeast(0)
            }
        }
    }
}
