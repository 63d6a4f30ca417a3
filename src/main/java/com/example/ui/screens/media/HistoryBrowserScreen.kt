/*
 * Shows the watch history as a three-column grid drawn from the view model's uiState, with a top
 * bar that switches between a title row and a selection toolbar according to selectionMode. All
 * data and actions go through HistoryBrowserViewModel: the screen reads files, selection, loading
 * and error fields, and calls back for reloads, selection changes, deletes and opening media.
 * Local remembered state only tracks which confirmation dialog is open, so a delete or clear
 * reaches the view model only from a dialog's confirm button. MediaViewerOverlays and
 * NetworkStatusLayer are the last children of the root Box, so they are drawn over the grid.
 */
package com.example.ui.screens.media

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.example.data.MediaType
import com.example.data.formatWatchDuration
import com.example.data.isMissing
import com.example.ui.components.NetworkStatusLayer
import com.example.ui.components.SkeuomorphicButton
import com.example.ui.navigation.ChatEntryNavigator
import com.example.ui.screens.media.components.MediaGridThumbnailItem
import com.example.ui.screens.media.components.gridDragSelect
import com.example.ui.theme.canvasDark
import com.example.ui.theme.canvasSurface
import com.example.ui.theme.goldPrimary
import com.example.ui.theme.statusError
import com.example.ui.theme.textMuted
import com.example.ui.theme.textPrimary
import com.example.ui.theme.textSecondary

/**
 * 观看历史：看过的条目网格（附观看时长），点开在对应查看器中浏览；
 * 长按或拖动多选、全选、删除所选记录；清空历史记录（需确认）；刷新；NAS 状态浮层。
 */
@Composable
fun HistoryBrowserScreen(
    viewModel: HistoryBrowserViewModel,
    onNavigateBack: () -> Unit,
    onNavigateToProfile: () -> Unit = {}
) {
    // Used by the toast effect and by the tap callbacks in the grid cells.
    val context = LocalContext.current
    // Kept as a State, so the click callbacks below read the current value at tap time.
    val uiState = viewModel.uiState.collectAsStateWithLifecycle()
    // Read through a delegate, so each new status recomposes this screen; only NetworkStatusLayer
    // uses it.
    val nasStatus by viewModel.nasStatus.collectAsStateWithLifecycle()
    // Held here rather than inside the grid because gridDragSelect receives the same state object
    // as LazyVerticalGrid.
    val gridState = rememberLazyGridState()
    // The dialog flags use plain remember, so they last only while this screen stays in
    // composition.
    var showDeleteDialog by remember { mutableStateOf(false) }
    var showClearDialog by remember { mutableStateOf(false) }

    // The effect restarts each time actionMessage changes. A null value returns at once, so each
    // non-null message produces exactly one toast and is then passed to clearActionMessage.
    LaunchedEffect(uiState.value.actionMessage) {
        val message = uiState.value.actionMessage ?: return@LaunchedEffect
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        viewModel.clearActionMessage()
    }

    // 选择模式下返回键只退出选择
    BackHandler(enabled = uiState.value.selectionMode) { viewModel.exitSelectionMode() }

    // The status bar inset is applied after the gradient background, so the gradient also fills
    // the area behind the status bar.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(canvasDark, canvasSurface, canvasDark)))
            .windowInsetsPadding(WindowInsets.statusBars)
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            // In both branches the title text has weight(1f), which pushes the buttons on either
            // side to the edges of the row.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The toolbar is chosen from the current selectionMode, so it switches together
                // with the grid's tap behaviour and the BackHandler.
                if (uiState.value.selectionMode) {
                    // 选择模式 - 取消文字按钮
                    TextButton(onClick = { viewModel.exitSelectionMode() }) {
                        Text("取消", color = textSecondary, fontSize = 14.sp)
                    }
                    // The count shown here comes from selectedIds, the same set the delete dialog
                    // reports.
                    Text(
                        text = "已选 ${uiState.value.selectedIds.size} 项",
                        color = textPrimary,
                        fontSize = 16.sp,
                        modifier = Modifier.weight(1f)
                    )
                    // 选择模式 - 全选文字按钮
                    TextButton(onClick = { viewModel.selectAll() }, modifier = Modifier.testTag("history_select_all")) {
                        Text("全选", color = goldPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    }
                    // The button is disabled while nothing is selected, so the delete dialog never
                    // opens with a count of zero.
                    TextButton(
                        onClick = { showDeleteDialog = true },
                        enabled = uiState.value.selectedIds.isNotEmpty(),
                        modifier = Modifier.testTag("history_delete_selected")
                    ) {
                        Text("删除", color = statusError, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    }
                } else {
                    // TopBar 返回按钮图标
                    IconButton(onClick = onNavigateBack, modifier = Modifier.testTag("history_back_button")) {
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "返回媒体中心",
                            modifier = Modifier.size(24.dp),
                            tint = goldPrimary
                        )
                    }
                    Text(
                        text = "观看历史",
                        color = textPrimary,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.weight(1f)
                    )
                    // The clear action is hidden when the list is empty, so the clear dialog can
                    // only open while there are records.
                    if (uiState.value.files.isNotEmpty()) {
                        Text(
                            text = "清空",
                            color = statusError,
                            fontSize = 13.sp,
                            modifier = Modifier
                                .clickable { showClearDialog = true }
                                .padding(8.dp)
                                .testTag("history_clear_button")
                        )
                    }
                    // 刷新按钮图标
                    IconButton(onClick = { viewModel.loadHistory() }, modifier = Modifier.testTag("history_refresh_button")) {
                        Icon(
                            Icons.Default.Refresh,
                            contentDescription = "刷新",
                            modifier = Modifier.size(22.dp),
                            tint = textSecondary
                        )
                    }
                }
            }

            // The branches are checked in order. An empty list shows the spinner while isLoading
            // is set, even if an earlier errorMessage is still present. A non-empty list always
            // shows the grid, whatever isLoading or errorMessage say.
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                when {
                    // The spinner replaces the content only when nothing is loaded yet, so a
                    // refresh with items already on screen keeps the grid visible.
                    uiState.value.files.isEmpty() && uiState.value.isLoading ->
                        CircularProgressIndicator(color = goldPrimary)
                    uiState.value.files.isEmpty() && uiState.value.errorMessage != null ->
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(
                                text = uiState.value.errorMessage.orEmpty(),
                                color = statusError,
                                modifier = Modifier.padding(24.dp).testTag("history_error")
                            )
                            // Retry calls the same loadHistory as the refresh button.
                            SkeuomorphicButton(text = "重试", onClick = { viewModel.loadHistory() })
                        }
                    // Reached only when the list is empty, not loading, and errorMessage is null.
                    uiState.value.files.isEmpty() ->
                        Text("暂无观看记录", color = textMuted, modifier = Modifier.testTag("history_empty"))
                    else -> LazyVerticalGrid(
                        columns = GridCells.Fixed(3),
                        state = gridState,
                        modifier = Modifier
                            .fillMaxSize()
                            .gridDragSelect(
                                enabled = uiState.value.selectionMode,
                                gridState = gridState,
                                itemIdsProvider = { viewModel.currentFileIds() },
                                isSelectedProvider = { id -> id in uiState.value.selectedIds },
                                onSetSelected = { id, selected -> viewModel.setSelected(id, selected) }
                            )
                            .testTag("history_grid"),
                        contentPadding = PaddingValues(12.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Draws one grid cell per item. A tap toggles selection in selection mode
                        // and otherwise opens the file.
                        items(uiState.value.files, key = { it.id }) { item ->
                            val type = MediaType.fromApiType(item.type)
                            // A snapshot used only for what the cell draws, such as the selection
                            // badge and whether long press is offered. Reading it during
                            // composition makes the cell recompose when uiState changes.
                            val state = uiState.value
                            // Long press only starts selection while not already selecting
                            val onLongClick: (() -> Unit)? = if (state.selectionMode) null else { { viewModel.enterSelectionMode(item.id) } }
                            // Reads uiState at tap time rather than the earlier snapshot, so a tap follows the current
                            // selection mode.
                            val onClick = {
                                if (uiState.value.selectionMode) {
                                    // In selection mode a tap always toggles, even on a missing
                                    // file.
                                    viewModel.toggleSelection(item.id)
                                } else if (item.isMissing()) {
                                    // A missing file is never opened; only a short toast is shown.
                                    Toast.makeText(context, "该文件当前不可用（已删除或不在可见范围）", Toast.LENGTH_SHORT).show()
                                } else {
                                    // The viewers drawn by MediaViewerOverlays read their input
                                    // from uiState's active fields.
                                    viewModel.openMedia(item)
                                }
                            }
                            // The watch duration text treats the item as video only when its resolved type is VIDEO.
                            MediaGridThumbnailItem(
                                item = item,
                                mediaType = type,
                                thumbnailManager = viewModel.thumbnailManager,
                                buildStreamUrl = { viewModel.buildStreamUrl(it) },
                                onClick = onClick,
                                onLongClick = onLongClick,
                                selectionMode = state.selectionMode,
                                isSelected = item.id in state.selectedIds,
                                bottomRightLabel = formatWatchDuration(item.watchPositionSeconds, item.watchDurationSeconds, type == MediaType.VIDEO),
                                isMissing = item.isMissing()
                            )
                        }
                    }
                }
            }
        }

        // The lambdas are remembered with viewModel as the key, so the overlay gets the same
        // function instances on every recomposition rather than a new lambda each time.
        MediaViewerOverlays(
            files = uiState.value.files,
            activeVideo = uiState.value.activeVideo,
            activeImageId = uiState.value.activeImageId,
            activeGif = uiState.value.activeGif,
            activeText = uiState.value.activeText,
            buildStreamUrl = remember(viewModel) { { mediaId: String -> viewModel.buildStreamUrl(mediaId) } },
            repository = viewModel.mediaRepository,
            onClose = remember(viewModel) { { viewModel.closeAllViewers() } }
        )

        // onContactAdmin captures nothing from this screen, so it is remembered with no key.
        // onRetry is keyed on viewModel like the overlay callbacks above.
        NetworkStatusLayer(
            status = nasStatus,
            onRetry = remember(viewModel) { { viewModel.retryNow() } },
            onContactAdmin = remember { { ChatEntryNavigator.requestChat() } }
        )
    }

    // Confirm labels use statusError and cancel labels use textSecondary, so the destructive
    // choice stands out.
    if (showDeleteDialog) {
        // The message reads selectedIds when the dialog composes, so it shows the count that
        // deleteSelectedHistory will act on.
        AlertDialog(
            onDismissRequest = { showDeleteDialog = false },
            // 删除所选记录确认弹窗 - 标题
            title = {
                Text("删除记录", fontWeight = FontWeight.Bold)
            },
            text = { Text("确认删除选中的 ${uiState.value.selectedIds.size} 条观看记录吗？") },
            confirmButton = {
                TextButton(
                    onClick = { showDeleteDialog = false; viewModel.deleteSelectedHistory() },
                    modifier = Modifier.testTag("history_confirm_delete")
                ) {
                    Text("确认删除", color = statusError, fontWeight = FontWeight.Bold)
                }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteDialog = false }) {
                    Text("取消", color = textSecondary)
                }
            }
        )
    }

    // The confirm button hides the dialog first and then calls clearAllHistory. Dismissing the
    // dialog in any other way only resets the flag.
    if (showClearDialog) {
        AlertDialog(
            onDismissRequest = { showClearDialog = false },
            // 清空确认弹窗 - 标题
            title = {
                Text("清空历史记录", fontWeight = FontWeight.Bold)
            },
            // 清空确认弹窗 - 文字内容
            text = {
                Text("确认清空历史记录吗？将从服务器永久删除，此操作不可恢复。")
            },
            confirmButton = {
                TextButton(
                    onClick = { showClearDialog = false; viewModel.clearAllHistory() },
                    modifier = Modifier.testTag("history_confirm_clear")
                ) {
                    // 清空确认弹窗 - 确认按钮文字
                    Text("确认清空", color = statusError, fontWeight = FontWeight.Bold)
                }
            },
            dismissButton = {
                TextButton(onClick = { showClearDialog = false }) {
                    // 清空确认弹窗 - 取消按钮文字
                    Text("取消", color = textSecondary)
                }
            }
        )
    }
}
