package com.example.ui.screens.media

import android.content.Context
import android.widget.Toast

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.example.data.MediaFileItem
import com.example.data.MediaType
import com.example.data.formatWatchDuration
import com.example.data.isMissing
import com.example.ui.screens.media.components.MediaGridThumbnailItem

class HistoryGridItemContent(
    private val items: List<MediaFileItem>,
    private val viewModel: HistoryBrowserViewModel,
    private val uiState: State<HistoryUiState>,
    private val context: Context
) {
    /**
     * Draws one grid cell for items[index]. A tap toggles selection in selection mode and
     * otherwise opens the file.
     */
    @Composable
    fun invoke(scope: LazyGridItemScope, index: Int) {
        val item = items[index]
        val type = MediaType.fromApiType(item.type)
        val vm = viewModel
        val tm = vm.thumbnailManager
        val state = uiState.value
        // Long press only starts selection while not already selecting
        val onLongClick: (() -> Unit)? = if (state.selectionMode) null else { { viewModel.enterSelectionMode(item.id) } }
        // Reads uiState at tap time rather than the earlier snapshot, so a tap follows the current
        // selection mode.
        val onClick = {
            if (uiState.value.selectionMode) {
                viewModel.toggleSelection(item.id)
            } else if (item.isMissing()) {
                // A missing file is never opened; only a short toast is shown.
                Toast.makeText(context, "该文件当前不可用（已删除或不在可见范围）", Toast.LENGTH_SHORT).show()
            } else {
                viewModel.openMedia(item)
            }
        }
        // The watch duration text treats the item as video only when its resolved type is VIDEO.
        MediaGridThumbnailItem(
            item = item,
            type = type,
            thumbnailManager = tm,
            buildStreamUrl = { vm.buildStreamUrl(it) },
            onClick = onClick,
            onLongClick = onLongClick,
            selectionMode = state.selectionMode,
            selected = item.id in state.selectedIds,
            watchDurationText = formatWatchDuration(item.watchPositionSeconds, item.watchDurationSeconds, type == MediaType.VIDEO),
            isMissing = item.isMissing()
        )
    }
}
