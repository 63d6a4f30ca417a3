package com.example.ui.screens.admin

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.example.data.AdminDownloadLog
import com.example.data.AdminFavoriteLog
import com.example.data.AdminLoginLog
import com.example.data.AdminMediaLog
import com.example.data.AdminSearchLog
import com.example.data.logEntryId
import com.example.data.resolveLogDisplayName
import com.example.data.resolveLogMediaName

/**
 * 日志列表单条目渲染器，按日志类型选择对应的卡片。
 */
@Composable
fun AdminLogItem(
    index: Int,
    items: List<Any>,
    selectionModeState: State<Boolean>,
    viewModel: AdminLogsViewModel,
    context: Context,
    selectedIdsState: State<Set<String>>,
    userDirectoryState: State<Map<String, String>>,
    playingMediaState: MutableState<Any?>
) {
    // index must be within items; an out-of-range index throws here.
    val item = items[index]
    val id = item.logEntryId()
    val selectionMode = selectionModeState.value
    // Read during composition, so the card's checked state follows selectedIdsState through
    // recomposition.
    val selected = selectedIdsState.value.contains(id)
    val userDirectory = userDirectoryState.value
    val userName = item.resolveLogDisplayName(userDirectory)

    // An item of any other type renders nothing.
    when (item) {
        is AdminLoginLog -> {
            // The key is the state object, not its value, so the lambda reads the current
            // selection mode at click time and is not rebuilt when the mode toggles.
            val onClick = remember(selectionModeState, viewModel, context, item) {
                {
                    if (selectionModeState.value) viewModel.toggleSelection(item.logEntryId())
                    else { if (item.fileUrl.isAudioFileUrl()) playingMediaState.value = item }
                }
            }
            // Keyed only on id, so a card keeps the same callback while its id is unchanged.
            val onToggleSelect = remember(viewModel, id) { { viewModel.toggleSelection(id) } }
            val onMarkers = remember(viewModel, id) { { viewModel.openMarkers(id) } }
            LoginLogCard(item, userName, selectionMode, selected, onClick, onToggleSelect, onMarkers)
        }
        is AdminMediaLog -> {
            val mediaName = item.resolveLogMediaName()
            val onClick = remember(selectionModeState, viewModel, context, item) {
                {
                    if (selectionModeState.value) viewModel.toggleSelection(item.logEntryId())
                    else {
                        if (item.fileUrl.isAudioFileUrl()) playingMediaState.value = item
                    }
                }
            }
            val onToggleSelect = remember(viewModel, id) { { viewModel.toggleSelection(id) } }
            val onMarkers = remember(viewModel, id) { { viewModel.openMarkers(id) } }
            MediaLogCard(item, userName, mediaName, selectionMode, selected, onClick, onToggleSelect, onMarkers)
        }
        is AdminFavoriteLog -> {
            val mediaName = item.resolveLogMediaName()
            val onClick = remember(selectionModeState, viewModel, context, item) {
                {
                    if (selectionModeState.value) viewModel.toggleSelection(item.logEntryId())
                    else {
                        // Unlike login and media logs, a non-audio favorite starts a download
                        // instead of doing nothing.
                        if (item.fileUrl.isAudioFileUrl()) playingMediaState.value = item
                        else context.beginMediaDownload(item)
                    }
                }
            }
            val onToggleSelect = remember(viewModel, id) { { viewModel.toggleSelection(id) } }
            val onMarkers = remember(viewModel, id) { { viewModel.openMarkers(id) } }
            FavoriteLogCard(item, userName, mediaName, selectionMode, selected, onClick, onToggleSelect, onMarkers)
        }
        is AdminSearchLog -> {
            // Outside selection mode, a search log click does nothing.
            val onClick = remember(selectionModeState, viewModel, context, item) {
                { if (selectionModeState.value) viewModel.toggleSelection(item.logEntryId()) }
            }
            val onToggleSelect = remember(viewModel, id) { { viewModel.toggleSelection(id) } }
            val onMarkers = remember(viewModel, id) { { viewModel.openMarkers(id) } }
            SearchLogCard(item, userName, selectionMode, selected, onClick, onToggleSelect, onMarkers)
        }
        is AdminDownloadLog -> {
            val mediaName = item.resolveLogMediaName()
            val onClick = remember(selectionModeState, viewModel, context, item) {
                {
                    if (selectionModeState.value) viewModel.toggleSelection(item.logEntryId())
                    else {
                        // Download logs are converted before playback, while the other types are
                        // stored in playingMediaState unchanged.
                        if (item.fileUrl.isAudioFileUrl()) playingMediaState.value = item.asPlayableMediaLog()
                        else context.beginMediaDownload(item)
                    }
                }
            }
            val onToggleSelect = remember(viewModel, id) { { viewModel.toggleSelection(id) } }
            val onMarkers = remember(viewModel, id) { { viewModel.openMarkers(id) } }
            DownloadLogCard(item, userName, mediaName, selectionMode, selected, onClick, onToggleSelect, onMarkers)
        }
    }
}
