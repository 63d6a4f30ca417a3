package com.example.ui.screens.media.viewers

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

import com.example.data.MediaFileItem
import com.example.data.MediaRepository

@Composable
internal fun MediaGifViewerOverlay(
    gifItem: MediaFileItem,
    streamUrl: String,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
    gifItems: List<MediaFileItem> = listOf(gifItem),
    initialIndex: Int = 0
) {
    // GIFs reuse the shared viewer scaffold, with controls hidden by default.
    val context = LocalContext.current
    // Keyed on context so recomposition reuses one repository instead of building another.
    val repository = remember(context) { MediaRepository(context) }

    // Fallback: pager over the GIF list if provided; otherwise single item.
    val items = if (gifItems.isNotEmpty()) gifItems else listOf(gifItem)

    // The supplied streamUrl applies only to gifItem's id; every other item gets its URL from the
    // repository.
    MediaViewerScaffold(
        items = items,
        initialIndex = initialIndex,
        buildStreamUrl = { id ->
            if (id == gifItem.id) streamUrl else repository.buildStreamUrl(id)
        },
        onClose = onClose,
        modifier = modifier,
        gifMode = true,
        hideControlsOnDefault = true
    )
}
