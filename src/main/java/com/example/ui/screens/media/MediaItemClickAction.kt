package com.example.ui.screens.media

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.State

import com.example.data.MediaFileItem
import com.example.data.isMissing

/**
 * Reads uiState at click time, so a remembered instance still sees the current selection mode.
 */
internal class MediaItemClickAction(
    private val viewModel: FavoritesViewModel,
    private val item: MediaFileItem,
    private val context: Context,
    private val uiState: State<FavoritesUiState>,
) : () -> Unit {
    override fun invoke() {
        // Selection mode wins: a click only toggles selection, even for a missing item.
        if (uiState.value.selectionMode) {
            viewModel.toggleSelection(item.id)
        } else if (item.isMissing) {
            Toast.makeText(
                context,
                "该文件当前不可用（已删除或不在可见范围）",
                Toast.LENGTH_SHORT,
            ).show()
        } else {
            viewModel.openMedia(item)
        }
    }
}
