/*
 * Renders a single row of the admin log list. It takes the entry at the given index and derives
 * its id, selection flag and user display name from the shared states. It then picks one of five
 * cards by the entry's runtime type. Each card receives callbacks that send taps, selection
 * toggles, long presses and deletes back to the view model, keyed by the entry id.
 */
package com.example.ui.screens.admin

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.example.data.AdminDownloadLog
import com.example.data.AdminFavoriteLog
import com.example.data.AdminLoginLog
import com.example.data.AdminMediaLog
import com.example.data.AdminSearchLog
import com.example.data.AdminUser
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
    selectedIdsState: State<Set<String>>,
    userDirectoryState: State<Map<String, AdminUser>>
) {
    // Throws if index is outside items, so the caller must pass an index from this same list.
    val item = items[index]
    val id = logEntryId(item)
    // Reading these State values during composition subscribes the row, so a change to selection
    // mode, selected ids or the user directory recomposes it.
    val selectionMode = selectionModeState.value
    val selected = selectedIdsState.value.contains(id)
    val userDirectory = userDirectoryState.value
    // Resolved before the type check, so every card type, login and search included, gets a user
    // name.
    val userName = resolveLogDisplayName(item, userDirectory)

    // An item of any other type renders nothing.
    // A long press (onLongClick) starts selection with this entry; the card's delete removes it alone.
    when (item) {
        is AdminLoginLog -> {
            // Keyed on the State object rather than its value, so the lambda survives
            // selection-mode changes yet reads the current mode when clicked; outside selection
            // mode a plain click does nothing.
            val onClick = remember(selectionModeState, viewModel, item) {
                {
                    if (selectionModeState.value) viewModel.toggleSelection(logEntryId(item))
                }
            }
            // Keyed on id, so when a different entry lands at this index the callbacks are rebuilt
            // instead of acting on the old id.
            val onToggleSelect = remember(viewModel, id) { { viewModel.toggleSelection(id) } }
            val onLongClick = remember(viewModel, id) { { viewModel.selectItem(id) } }
            val onDelete = remember(viewModel, id) { { viewModel.deleteSingle(id) } }
            LoginLogCard(item, userName, selectionMode, selected, onClick, onToggleSelect, onLongClick, onDelete)
        }
        is AdminMediaLog -> {
            // Only media, favorite and download entries resolve a media name; login and search
            // cards take none.
            val mediaName = resolveLogMediaName(item)
            val onClick = remember(selectionModeState, viewModel, item) {
                {
                    if (selectionModeState.value) viewModel.toggleSelection(logEntryId(item))
                }
            }
            val onToggleSelect = remember(viewModel, id) { { viewModel.toggleSelection(id) } }
            val onLongClick = remember(viewModel, id) { { viewModel.selectItem(id) } }
            val onDelete = remember(viewModel, id) { { viewModel.deleteSingle(id) } }
            MediaLogCard(item, userName, mediaName, selectionMode, selected, onClick, onToggleSelect, onLongClick, onDelete)
        }
        is AdminFavoriteLog -> {
            val mediaName = resolveLogMediaName(item)
            val onClick = remember(selectionModeState, viewModel, item) {
                {
                    if (selectionModeState.value) viewModel.toggleSelection(logEntryId(item))
                }
            }
            val onToggleSelect = remember(viewModel, id) { { viewModel.toggleSelection(id) } }
            val onLongClick = remember(viewModel, id) { { viewModel.selectItem(id) } }
            val onDelete = remember(viewModel, id) { { viewModel.deleteSingle(id) } }
            FavoriteLogCard(item, userName, mediaName, selectionMode, selected, onClick, onToggleSelect, onLongClick, onDelete)
        }
        is AdminSearchLog -> {
            // Same click rule as the other branches, written on one line: toggle only while
            // selection mode is on.
            val onClick = remember(selectionModeState, viewModel, item) {
                { if (selectionModeState.value) viewModel.toggleSelection(logEntryId(item)) }
            }
            val onToggleSelect = remember(viewModel, id) { { viewModel.toggleSelection(id) } }
            val onLongClick = remember(viewModel, id) { { viewModel.selectItem(id) } }
            val onDelete = remember(viewModel, id) { { viewModel.deleteSingle(id) } }
            SearchLogCard(item, userName, selectionMode, selected, onClick, onToggleSelect, onLongClick, onDelete)
        }
        is AdminDownloadLog -> {
            val mediaName = resolveLogMediaName(item)
            val onClick = remember(selectionModeState, viewModel, item) {
                {
                    if (selectionModeState.value) viewModel.toggleSelection(logEntryId(item))
                }
            }
            val onToggleSelect = remember(viewModel, id) { { viewModel.toggleSelection(id) } }
            val onLongClick = remember(viewModel, id) { { viewModel.selectItem(id) } }
            val onDelete = remember(viewModel, id) { { viewModel.deleteSingle(id) } }
            DownloadLogCard(item, userName, mediaName, selectionMode, selected, onClick, onToggleSelect, onLongClick, onDelete)
        }
    }
}
