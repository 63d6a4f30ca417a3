package com.example.ui.screens.media

import android.content.Context

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.example.data.MediaFileItem
import com.example.data.MediaType
import com.example.data.isMissing
import com.example.ui.screens.media.components.MediaGridThumbnailItem

class FavoriteGridItemContent(
    private val items: List<Any?>,
    private val viewModel: FavoritesViewModel,
    private val uiState: State<FavoritesUiState>,
    private val context: Context,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // Every entry in items must be a MediaFileItem, or this cast throws ClassCastException.
        val typedItem = items[index] as MediaFileItem
        val mediaType = MediaType.fromApiType(typedItem.type)
        val selectionMode = uiState.value.selectionMode
        // Long press enters selection mode only while it is not already active
        val onLongClick = if (uiState.value.selectionMode) null else remember(viewModel, typedItem) {
            EnterSelectionModeAction(viewModel, typedItem)
        }
        MediaGridThumbnailItem(
            item = typedItem,
            mediaType = mediaType,
            thumbnailManager = viewModel.thumbnailManager,
            authUrlBuilder = remember(viewModel) { StreamUrlBuilder(viewModel) },
            onClick = remember(uiState, viewModel, typedItem, context) {
                MediaItemClickAction(viewModel, typedItem, context, uiState)
            },
            isSelectionMode = selectionMode,
            isSelected = typedItem.id in uiState.value.selectedIds,
            onLongClick = onLongClick,
            typeBadgeText = typedItem.favoriteTypeBadge(),
            isMissing = typedItem.isMissing,
        )
    }
}
