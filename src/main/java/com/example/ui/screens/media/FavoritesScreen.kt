/*
 * Shows the favourites grid from FavoritesViewModel and routes taps, long presses and drags into
 * selection, opening or removal calls on the view model. Selection mode changes the top bar, the
 * back key and what a tap does, while the view model keeps the selected ids and the active viewer
 * fields. MediaViewerOverlays reads those active fields and draws the matching full-screen viewer
 * over the grid, and NetworkStatusLayer sits on top to report NAS status. The two destructive
 * actions, removing the selection and clearing everything, each go through their own confirmation
 * dialog before reaching the view model.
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

import com.example.data.MediaFileItem
import com.example.data.MediaRepository
import com.example.data.MediaType
import com.example.data.isMissing
import com.example.ui.components.NetworkStatusLayer
import com.example.ui.components.SkeuomorphicButton
import com.example.ui.navigation.ChatEntryNavigator
import com.example.ui.screens.media.components.MediaGridThumbnailItem
import com.example.ui.screens.media.components.gridDragSelect
import com.example.ui.screens.media.viewers.MediaGifViewerOverlay
import com.example.ui.screens.media.viewers.MediaImageViewerOverlay
import com.example.ui.screens.media.viewers.MediaTextReaderOverlay
import com.example.ui.screens.media.viewers.MediaVideoPlayerOverlay
import com.example.ui.theme.canvasDark
import com.example.ui.theme.canvasSurface
import com.example.ui.theme.goldPrimary
import com.example.ui.theme.statusError
import com.example.ui.theme.textMuted
import com.example.ui.theme.textPrimary
import com.example.ui.theme.textSecondary

/**
 * 我的收藏：服务端收藏网格（类型角标、已失效标记），点开在对应查看器中浏览；
 * 长按或拖动多选、全选、取消所选收藏；清空收藏（需确认）；刷新；NAS 状态浮层。
 */
@Composable
fun FavoritesScreen(
    viewModel: FavoritesViewModel,
    onNavigateBack: () -> Unit,
    onNavigateToProfile: () -> Unit = {}
) {
    // Needed for the action-message toast and the unavailable-item toast inside item click
    // handlers.
    val context = LocalContext.current
    // Kept as a State, so click callbacks remembered below read the current value at click time.
    val uiState = viewModel.uiState.collectAsStateWithLifecycle()
    // Delegated, unlike uiState, because it is only read during composition and never from a
    // callback.
    val nasStatus by viewModel.nasStatus.collectAsStateWithLifecycle()
    // Hoisted so the same state object is given to both the grid and gridDragSelect.
    val gridState = rememberLazyGridState()
    // Both dialog flags stay local to this screen and do not survive leaving it.
    var showRemoveDialog by remember { mutableStateOf(false) }
    var showClearDialog by remember { mutableStateOf(false) }

    // Same toast-then-clear cycle as on the downloads screen, keyed on the message text.
    LaunchedEffect(uiState.value.actionMessage) {
        val message = uiState.value.actionMessage ?: return@LaunchedEffect
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        viewModel.clearActionMessage()
    }

    // 选择模式下返回键只退出选择
    BackHandler(enabled = uiState.value.selectionMode) { viewModel.exitSelectionMode() }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(canvasDark, canvasSurface, canvasDark)))
            .windowInsetsPadding(WindowInsets.statusBars)
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The top bar has two layouts. Selection mode shows cancel, the selected count,
                // select all and remove, while normal mode shows back, the title, clear and
                // refresh.
                if (uiState.value.selectionMode) {
                    TextButton(onClick = { viewModel.exitSelectionMode() }) {
                        Text("取消", color = textSecondary, fontSize = 14.sp)
                    }
                    Text(
                        text = "已选 ${uiState.value.selectedIds.size} 项",
                        color = textPrimary,
                        fontSize = 16.sp,
                        modifier = Modifier.weight(1f)
                    )
                    // selectAll is always enabled here; what it selects is decided in the view
                    // model.
                    TextButton(onClick = { viewModel.selectAll() }, modifier = Modifier.testTag("favorites_select_all")) {
                        Text("全选", color = goldPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    }
                    // Enabled only with at least one id selected and no mutation running, so a
                    // second removal cannot be started while one is in progress.
                    TextButton(
                        onClick = { showRemoveDialog = true },
                        enabled = uiState.value.selectedIds.isNotEmpty() && !uiState.value.isMutating,
                        modifier = Modifier.testTag("favorites_remove_selected")
                    ) {
                        Text("取消收藏", color = statusError, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    }
                } else {
                    IconButton(onClick = onNavigateBack, modifier = Modifier.testTag("favorites_back_button")) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回媒体中心", tint = goldPrimary, modifier = Modifier.size(24.dp))
                    }
                    Text(
                        text = "我的收藏",
                        color = textPrimary,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.weight(1f)
                    )
                    // Clear is hidden when the list is empty and disabled while a mutation runs,
                    // so it cannot stack onto a pending remove.
                    if (uiState.value.files.isNotEmpty()) {
                        Text(
                            text = "清空",
                            color = statusError,
                            fontSize = 13.sp,
                            modifier = Modifier
                                .clickable(enabled = !uiState.value.isMutating) { showClearDialog = true }
                                .padding(8.dp)
                                .testTag("favorites_clear_button")
                        )
                    }
                    // Reloads the favourites from the server through the same call used by retry
                    // and the network layer.
                    IconButton(onClick = { viewModel.loadFavorites() }, modifier = Modifier.testTag("favorites_refresh_button")) {
                        // Accessibility services announce contentDescription for this icon.
                        Icon(Icons.Default.Refresh, contentDescription = "刷新", tint = textSecondary, modifier = Modifier.size(22.dp))
                    }
                }
            }

            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // Same order as the downloads screen: loading, error and empty only apply when no
                // files are loaded, so files already shown stay visible during a reload.
                when {
                    uiState.value.files.isEmpty() && uiState.value.isLoading ->
                        CircularProgressIndicator(color = goldPrimary)
                    uiState.value.files.isEmpty() && uiState.value.errorMessage != null ->
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(
                                text = uiState.value.errorMessage.orEmpty(),
                                color = statusError,
                                modifier = Modifier.padding(24.dp).testTag("favorites_error")
                            )
                            SkeuomorphicButton(text = "重试", onClick = { viewModel.loadFavorites() })
                        }
                    uiState.value.files.isEmpty() ->
                        Text("暂无收藏", color = textMuted, modifier = Modifier.testTag("favorites_empty"))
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
                            .testTag("favorites_grid"),
                        contentPadding = PaddingValues(12.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Keying by id keeps each cell's remembered callbacks with its item across
                        // reloads. Ids must be unique, because the lazy grid rejects duplicate
                        // keys.
                        items(uiState.value.files, key = { it.id }) { item ->
                            val mediaType = MediaType.fromApiType(item.type)
                            // A snapshot for this composition's drawing; the click handler reads
                            // the live state instead.
                            val selectionMode = uiState.value.selectionMode
                            // Long press enters selection mode only while it is not already active
                            val onLongClick = if (uiState.value.selectionMode) null else remember(viewModel, item) {
                                // Long-press callback that starts selection mode with this item's id.
                                { viewModel.enterSelectionMode(item.id) }
                            }
                            // The same thumbnail cell is used in other grids; favourites add a
                            // type badge and a missing marker.
                            MediaGridThumbnailItem(
                                item = item,
                                mediaType = mediaType,
                                thumbnailManager = viewModel.thumbnailManager,
                                // Each path goes to the view model unchanged.
                                buildStreamUrl = remember(viewModel) { { path: String -> viewModel.buildStreamUrl(path) } },
                                // Reads uiState at click time, so a remembered instance still sees the current selection mode.
                                onClick = remember(uiState, viewModel, item, context) {
                                    {
                                        // Selection mode wins: a click only toggles selection, even for a missing item.
                                        if (uiState.value.selectionMode) {
                                            // Toggling goes through the view model, which owns
                                            // selectedIds, so the header count and isSelected
                                            // update together.
                                            viewModel.toggleSelection(item.id)
                                        } else if (item.isMissing()) {
                                            // A missing item is never opened. The user gets a
                                            // short toast instead, and the viewer state stays
                                            // unchanged.
                                            Toast.makeText(
                                                context,
                                                "该文件当前不可用（已删除或不在可见范围）",
                                                Toast.LENGTH_SHORT,
                                            ).show()
                                        } else {
                                            // Opening goes through the view model. The viewer
                                            // shown afterwards is driven by the active fields
                                            // passed to MediaViewerOverlays below.
                                            viewModel.openMedia(item)
                                        }
                                    }
                                },
                                selectionMode = selectionMode,
                                isSelected = item.id in uiState.value.selectedIds,
                                onLongClick = onLongClick,
                                typeBadgeLabel = item.favoriteTypeBadge(),
                                isMissing = item.isMissing(),
                            )
                        }
                    }
                }
            }
        }

        // Composed after the Column inside the same Box, so an open viewer is drawn over the grid
        // and the top bar.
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

        // Composed last, so the network layer sits above both the grid and any open viewer. Retry
        // rechecks NAS status and also reloads the list.
        NetworkStatusLayer(
            status = nasStatus,
            onRetry = remember(viewModel) { { viewModel.checkNasStatus(); viewModel.loadFavorites() } },
            onContactAdmin = remember { { ChatEntryNavigator.requestChat() } }
        )
    }

    // The count in the message is read when the dialog composes, so it matches the selection that
    // removeSelectedFavorites will act on.
    if (showRemoveDialog) {
        AlertDialog(
            onDismissRequest = { showRemoveDialog = false },
            title = { Text("取消收藏", fontWeight = FontWeight.Bold) },
            text = { Text("确认取消选中的 ${uiState.value.selectedIds.size} 项收藏吗？") },
            confirmButton = {
                TextButton(
                    onClick = { showRemoveDialog = false; viewModel.removeSelectedFavorites() },
                    modifier = Modifier.testTag("favorites_confirm_remove")
                ) {
                    // statusError sets the destructive confirm label apart from the textSecondary dismiss labels.
                    Text("确认取消", color = statusError, fontWeight = FontWeight.Bold)
                }
            },
            dismissButton = {
                TextButton(onClick = { showRemoveDialog = false }) { Text("取消", color = textSecondary) }
            }
        )
    }

    // Clearing does not depend on selection; confirm closes the dialog first and then calls
    // clearAllFavorites.
    if (showClearDialog) {
        AlertDialog(
            onDismissRequest = { showClearDialog = false },
            title = { Text("清空收藏", fontWeight = FontWeight.Bold) },
            text = { Text("确认清空所有收藏吗？此操作不可撤销。") },
            confirmButton = {
                TextButton(
                    onClick = { showClearDialog = false; viewModel.clearAllFavorites() },
                    modifier = Modifier.testTag("favorites_confirm_clear")
                ) {
                    Text("确认清空", color = statusError, fontWeight = FontWeight.Bold)
                }
            },
            dismissButton = {
                TextButton(onClick = { showClearDialog = false }) { Text("再想想", color = textSecondary) }
            }
        )
    }
}

/** 收藏网格右上角的类型角标：条目所属分区（视频/照片/小说/动图）。 */
private fun MediaFileItem.favoriteTypeBadge(): String = MediaType.fromApiType(type).rootName

/**
 * 收藏与观看历史共用的全屏查看器：按当前打开的条目显示视频、图片、GIF 或文本查看器，
 * 翻页范围是列表中同类型的条目。
 */
@Composable
internal fun MediaViewerOverlays(
    files: List<MediaFileItem>,
    activeVideo: MediaFileItem?,
    activeImageId: String?,
    activeGif: MediaFileItem?,
    activeText: MediaFileItem?,
    buildStreamUrl: (String) -> String,
    repository: MediaRepository,
    onClose: () -> Unit
) {
    // Filters the full list by derived type on every call, so each pool keeps the order items have
    // in files.
    fun poolOf(type: MediaType) = files.filter { MediaType.fromApiType(it.type) == type }
    // Each viewer is checked on its own, so if more than one active field is set, each one is
    // composed, with later ones drawn above earlier ones.
    if (activeVideo != null) {
        // Falls back to the active video alone when files holds no videos. If the active video is
        // missing from a non-empty pool, indexOfFirst gives -1 and the index is clamped to 0. For
        // example, files [image A, video B, video C] with active C gives pool [B, C] and index 1.
        val pool = poolOf(MediaType.VIDEO).ifEmpty { listOf(activeVideo) }
        MediaVideoPlayerOverlay(
            file = activeVideo,
            streamUrl = buildStreamUrl(activeVideo.id),
            onClose = onClose,
            videoPool = pool,
            activeIndex = pool.indexOfFirst { it.id == activeVideo.id }.coerceAtLeast(0),
            resolveStreamUrl = buildStreamUrl
        )
    }
    // Unlike video and GIF, the image viewer gets no single-item fallback and no active item; it
    // gets only the filtered list and an index found from the id, clamped to 0 when absent.
    if (activeImageId != null) {
        val images = poolOf(MediaType.IMAGE)
        MediaImageViewerOverlay(
            initialIndex = images.indexOfFirst { it.id == activeImageId }.coerceAtLeast(0),
            images = images,
            buildStreamUrl = buildStreamUrl,
            onClose = onClose
        )
    }
    if (activeGif != null) {
        // Same fallback and clamping as the video pool, applied to items whose type is GIF.
        val gifs = poolOf(MediaType.GIF).ifEmpty { listOf(activeGif) }
        MediaGifViewerOverlay(
            gifItem = activeGif,
            streamUrl = buildStreamUrl(activeGif.id),
            onClose = onClose,
            gifItems = gifs,
            initialIndex = gifs.indexOfFirst { it.id == activeGif.id }.coerceAtLeast(0)
        )
    }
    // Text opens a single file with no paging pool; the reader is given the repository to load its
    // content.
    if (activeText != null) {
        MediaTextReaderOverlay(file = activeText, repository = repository, onClose = onClose)
    }
}
