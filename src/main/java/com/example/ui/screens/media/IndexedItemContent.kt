package com.example.ui.screens.media

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.example.data.MediaFileItem
import com.example.data.MediaType
import com.example.ui.screens.media.components.MediaGridThumbnailItem

@Suppress("UNCHECKED_CAST")
private class IndexedItemContent(
    private val items: List<*>,
    private val viewModel: MediaBrowserViewModel,
    private val uiState: State<MediaBrowserUiState>,
    private val isGridScrolling: State<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // Throws ClassCastException if the list holds anything but MediaFileItem.
        val fileItem = items[index] as MediaFileItem
        val currentMediaType = uiStateValue(uiState).mediaType
        val thumbnailManager = viewModel.thumbnailManager
        // Inverts the scrolling flag before passing it on as deferImageLoading.
        val isDeferImageLoading = !isGridScrollingValue(isGridScrolling)
        // Keyed on viewModel alone, so the same lambda instance survives recompositions until the
        // view model changes.
        val buildStreamUrl = remember(viewModel) {
            { rel: String -> viewModel.buildStreamUrl(rel) }
        }
        // Index is a key because images open by position; the same file at a new index needs a new
        // handler.
        val onFileClick = remember(uiState, viewModel, fileItem, index) {
            {
                // Reads the media type at click time, not the value captured at composition.
                when (uiStateValue(uiState).mediaType) {
                    MediaType.VIDEO -> viewModel.playVideo(fileItem.id)
                    MediaType.IMAGE -> viewModel.openImage(index)
                    MediaType.GIF -> viewModel.openGif(fileItem)
                    MediaType.TEXT -> viewModel.openText(fileItem)
                }
            }
        }
        MediaGridThumbnailItem(
            fileItem = fileItem,
            mediaType = currentMediaType,
            thumbnailManager = thumbnailManager,
            buildStreamUrl = buildStreamUrl,
            onClick = onFileClick,
            deferImageLoading = isDeferImageLoading
        )
    }
}
