package com.example.ui.screens.media

import com.example.data.MediaFileItem

/**
 * Long-press callback that starts selection mode with this item's id.
 */
internal class EnterSelectionModeAction(
    private val viewModel: FavoritesViewModel,
    private val item: MediaFileItem,
) : () -> Unit {
    override fun invoke() { viewModel.enterSelectionMode(item.id) }
}
