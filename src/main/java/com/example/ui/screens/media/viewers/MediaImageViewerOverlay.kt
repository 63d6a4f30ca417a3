/*
 * Shows a list of images in the shared viewer scaffold, opening at the given index, with the
 * caller building each stream URL.
 */
package com.example.ui.screens.media.viewers

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.example.data.MediaFileItem

@Composable
internal fun MediaImageViewerOverlay(
    initialIndex: Int,
    images: List<MediaFileItem>,
    buildStreamUrl: (String) -> String,
    onClose: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Unlike the GIF overlay, gifMode is not passed and controls start visible.
    MediaViewerScaffold(
        items = images,
        initialIndex = initialIndex,
        buildStreamUrl = buildStreamUrl,
        onClose = onClose,
        modifier = modifier,
        hideControlsOnDefault = false
    )
}
