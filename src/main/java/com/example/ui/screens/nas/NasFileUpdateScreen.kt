/*
 * Renders the NAS file-index maintenance screen as one scrolling column of three cards over a
 * gradient, with up to three dialogs on top. Everything shown comes from viewModel.uiState, and
 * every user action is handed to a view-model method rather than changing that state here. Only
 * the visibility of the directory picker and of the update confirmation lives in local remembered
 * flags. One-off messages arrive separately through viewModel.toastEvent and appear as short
 * toasts. Choosing a directory goes from the picker to requestApplyNasRoot, and an empty-root
 * warning shows whenever the state carries pendingEmptyRoot; a rebuild must pass a confirmation
 * dialog before startSyncAndPoll runs.
 */
package com.example.ui.screens.nas

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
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
import com.example.ui.components.SkeuomorphicButton
import com.example.ui.components.SkeuomorphicCard
import com.example.ui.theme.CanvasDark
import com.example.ui.theme.CanvasSurface
import com.example.ui.theme.CardSurface
import com.example.ui.theme.GoldLight
import com.example.ui.theme.StatusError
import com.example.ui.theme.StatusWarning
import com.example.ui.theme.TextMuted
import com.example.ui.theme.TextPrimary
import com.example.ui.theme.TextSecondary

/**
 * NAS 文件更新页：缓存的索引统计、索引状态、读取目录选择（用户可见范围）与重建索引进度。
 */
@Composable
fun NasFileUpdateScreen(
    viewModel: NasFileUpdateViewModel,
    onNavigateBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so in the
    // background the screen keeps the last value it received and catches up on return; each
    // uiState field read below recomposes its part of the screen when it changes.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // These flags control dialog visibility only. Because they use remember rather than
    // rememberSaveable, they fall back to false if the activity is recreated, for example after a
    // configuration change.
    var showDirPicker by remember { mutableStateOf(false) }
    var showUpdateDialog by remember { mutableStateOf(false) }

    // Keyed on viewModel, so the collection starts once and runs for as long as this screen stays
    // in composition with the same view model; it is cancelled when the screen leaves. Each
    // emitted message becomes one short toast.
    LaunchedEffect(viewModel) {
        viewModel.toastEvent.collect { message -> showNasFileUpdateToast(context, message) }
    }

    // Status-bar padding is applied on the outer Box, so the scrolling column starts below the
    // status bar; the AlertDialogs open in their own windows and do not get this padding.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(CanvasDark, CanvasSurface, CanvasDark)))
            .windowInsetsPadding(WindowInsets.statusBars)
    ) {
        // The whole column scrolls as one, so the three cards may be taller than the screen;
        // padding comes after verticalScroll, so it scrolls with the content instead of staying
        // fixed.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(20.dp)
        ) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onNavigateBack, modifier = Modifier.testTag("nas_update_back_button")) {
                    backIcon()
                }
                Spacer(Modifier.width(8.dp))
                // weight(1f) gives the title all remaining width, which pushes the refresh button
                // to the far end of the row.
                Text(
                    "NAS 文件更新",
                    color = TextPrimary,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f)
                )
                // Fires both reloads in order, cached statistics first and then index status;
                // their results appear only through uiState.
                IconButton(
                    onClick = {
                        viewModel.loadCachedStats()
                        viewModel.refreshIndexStatus()
                    },
                    modifier = Modifier.testTag("nas_update_refresh_button")
                ) {
                    refreshIcon()
                }
            }

            Spacer(Modifier.height(20.dp))

            // 缓存的索引统计
            SkeuomorphicCard(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(20.dp)) {
                    Text("文件统计", color = TextSecondary, fontSize = 14.sp)
                    Spacer(Modifier.height(8.dp))
                    // hasData gates the total and the per-type counts, and without it only the
                    // placeholder hint shows. The error text below sits outside this branch, so it
                    // appears whether or not statistics exist.
                    if (uiState.hasData) {
                        Text(
                            "${uiState.totalFiles}",
                            color = GoldLight,
                            fontSize = 36.sp,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.testTag("nas_total_files")
                        )
                        Spacer(Modifier.height(8.dp))
                        StatLine("视频", "${uiState.stats.video}", "nas_stats_video")
                        StatLine("图片", "${uiState.stats.image}", "nas_stats_image")
                        StatLine("GIF", "${uiState.stats.gif}", "nas_stats_gif")
                        StatLine("小说", "${uiState.stats.txt}", "nas_stats_txt")
                        StatLine("其他", "${uiState.stats.other}", "nas_stats_other")
                        // scannedAt is shown verbatim, with none of the blank-to-dash fallback
                        // used in the status card.
                        StatLine("统计时间", uiState.scannedAt, "nas_stats_scanned_at")
                    } else {
                        Text("暂无统计，更新文件索引后显示", color = TextMuted, fontSize = 14.sp)
                    }
                    uiState.errorMessage?.let { Text(it, color = StatusError, fontSize = 13.sp) }
                }
            }

            Spacer(Modifier.height(16.dp))

            // 索引状态与读取目录
            SkeuomorphicCard(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(20.dp)) {
                    StatLine("索引版本", "${uiState.indexVersion}", "nas_index_version")
                    // ifBlank turns an empty or whitespace-only value into "-", so a blank
                    // timestamp shows a dash instead of an empty cell.
                    StatLine("上次同步", uiState.lastSyncedAt.ifBlank { "-" }, "nas_last_synced")
                    // nasRoot has no fallback and is shown exactly as held in state.
                    StatLine("读取目录", uiState.nasRoot, "nas_root")
                    StatLine("用户可见范围", uiState.visibleRoot.ifBlank { "-" }, "nas_visible_root")
                    // The estimate is printed as the raw etaSeconds value and appears only while
                    // updating is true.
                    if (uiState.updating) {
                        Text("索引更新中，预计 ${uiState.etaSeconds} 秒", color = StatusWarning, fontSize = 13.sp)
                    }
                    Spacer(Modifier.height(12.dp))
                    // Disabled while either the empty-directory check or a general load is
                    // running, with its spinner showing in both cases. A tap only opens the
                    // picker, which starts from whatever browsePath the state already holds.
                    SkeuomorphicButton(
                        text = if (uiState.checkingEmpty) "检查目录中..." else "选择读取目录",
                        onClick = { showDirPicker = true },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !uiState.checkingEmpty && !uiState.isLoading,
                        primary = false,
                        isLoading = uiState.checkingEmpty || uiState.isLoading,
                        testTag = "nas_pick_root_button"
                    )
                }
            }

            Spacer(Modifier.height(16.dp))

            // 重建索引及其进度
            SkeuomorphicCard(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(20.dp)) {
                    // The block shows while a sync runs and stays afterwards as long as progress
                    // is above zero, so a finished or failed run remains visible. The label checks
                    // running first, then a non-blank syncError, and otherwise reads as done; for
                    // example, syncRunning false, progress 100 and a blank syncError gives 更新完成.
                    if (uiState.syncRunning || uiState.progress > 0) {
                        Text(
                            when {
                                uiState.syncRunning -> "更新中 ${uiState.progress}%"
                                uiState.syncError.isNotBlank() -> "更新失败"
                                else -> "更新完成"
                            },
                            color = TextPrimary,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.testTag("nas_sync_status")
                        )
                        Spacer(Modifier.height(8.dp))
                        // progress is a percentage, so dividing by 100f maps it onto the
                        // indicator's 0..1 range: 45 becomes 0.45f.
                        LinearProgressIndicator(
                            progress = { uiState.progress / 100f },
                            modifier = Modifier.fillMaxWidth(),
                            color = GoldLight,
                            trackColor = CardSurface
                        )
                        Spacer(Modifier.height(8.dp))
                        StatLine("已处理", "${uiState.processed} / ${uiState.syncTotal}", "nas_sync_processed")
                        StatLine("新增", "${uiState.newlyAdded}", "nas_sync_new")
                        StatLine("已更新", "${uiState.updatedCount}", "nas_sync_updated")
                        StatLine("缺失", "${uiState.missingCount}", "nas_sync_missing")
                        StatLine("扫描目录", "${uiState.visitedDirs}", "nas_sync_dirs")
                        StatLine("发现文件", "${uiState.filesFound}", "nas_sync_found")
                        StatLine("请求错误 / 超时", "${uiState.httpErrors} / ${uiState.timeoutCount}", "nas_sync_errors")
                    }
                    // syncError is shown outside the progress block, so an error still appears
                    // when progress is zero and that block is hidden.
                    if (uiState.syncError.isNotBlank()) {
                        Text(uiState.syncError, color = StatusError, fontSize = 13.sp)
                    }
                    Spacer(Modifier.height(12.dp))
                    // Disabled while syncRunning, so a second rebuild cannot be requested from
                    // here; a tap opens the confirmation dialog instead of starting the sync
                    // directly.
                    SkeuomorphicButton(
                        text = if (uiState.syncRunning) "更新中..." else "更新文件索引",
                        onClick = { showUpdateDialog = true },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !uiState.syncRunning,
                        isLoading = uiState.syncRunning,
                        testTag = "nas_sync_button"
                    )
                }
            }
        }

        // A modal picker driven by the local flag. Its contents come from browsePath, dirsLoading
        // and dirOptions in uiState, which enterDir and browseUp change.
        if (showDirPicker) {
            AlertDialog(
                onDismissRequest = { showDirPicker = false },
                title = titleRowFolder,
                text = {
                    Column {
                        // browsePath is both this heading and the value the confirm button
                        // applies; that button closes the dialog first and then passes the path to
                        // requestApplyNasRoot.
                        Text(uiState.browsePath, color = TextSecondary, fontSize = 13.sp)
                        Spacer(Modifier.height(8.dp))
                        // The spinner and the "no subdirectories" hint exclude each other, but the
                        // option list below is always composed, so options already in state stay
                        // listed while loading.
                        if (uiState.dirsLoading) {
                            CircularProgressIndicator(modifier = Modifier.size(24.dp), color = GoldLight)
                        } else if (uiState.dirOptions.isEmpty()) {
                            Text("没有子目录", color = TextMuted, fontSize = 13.sp)
                        }
                        // heightIn caps the list at 320dp and gives it its own scroll, so long
                        // directory listings do not stretch the dialog.
                        Column(modifier = Modifier.heightIn(max = 320.dp).verticalScroll(rememberScrollState())) {
                            // Tapping a row descends into that directory rather than choosing it;
                            // choosing happens only through the confirm button. hasChildren only
                            // switches the icon, so any row can be entered.
                            uiState.dirOptions.forEach { option ->
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clickable { viewModel.enterDir(option) }
                                        .padding(vertical = 10.dp)
                                        .testTag("nas_dir_${option.name}"),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Icon(
                                        imageVector = if (option.hasChildren) Icons.Default.FolderOpen else Icons.Default.Folder,
                                        contentDescription = null,
                                        tint = GoldLight,
                                        modifier = Modifier.size(20.dp)
                                    )
                                    Spacer(Modifier.width(8.dp))
                                    Text(option.name, color = TextPrimary, modifier = Modifier.weight(1f))
                                    Text("${option.fileCount} 个文件", color = TextMuted, fontSize = 12.sp)
                                }
                            }
                        }
                    }
                },
                confirmButton = {
                    TextButton(
                        onClick = {
                            showDirPicker = false
                            viewModel.requestApplyNasRoot(uiState.browsePath)
                        },
                        modifier = Modifier.testTag("nas_dir_choose")
                    ) {
                        Text("使用此目录", color = GoldLight, fontWeight = FontWeight.Bold)
                    }
                },
                dismissButton = {
                    Row {
                        // Going up is disabled at "/", which this screen treats as the top of the
                        // tree.
                        TextButton(
                            onClick = { viewModel.browseUp() },
                            enabled = uiState.browsePath != "/",
                            content = parentText
                        )
                        // Closing only hides the picker; the browsed path stays in state and
                        // nothing is applied.
                        TextButton(onClick = { showDirPicker = false }, content = closeText)
                    }
                },
                containerColor = CardSurface,
                shape = RoundedCornerShape(20.dp)
            )
        }

        // Confirming closes this dialog and then calls startSyncAndPoll, while dismissing or
        // cancelling only clears the local flag.
        if (showUpdateDialog) {
            AlertDialog(
                onDismissRequest = { showUpdateDialog = false },
                title = titleRowWarning,
                text = descriptionText,
                confirmButton = {
                    TextButton(
                        onClick = {
                            showUpdateDialog = false
                            viewModel.startSyncAndPoll()
                        },
                        modifier = Modifier.testTag("nas_sync_confirm"),
                        content = confirmText
                    )
                },
                dismissButton = {
                    TextButton(onClick = { showUpdateDialog = false }, content = cancelButtonText)
                },
                containerColor = CardSurface,
                shape = RoundedCornerShape(20.dp)
            )
        }

        // Unlike the other dialogs, this one has no local flag: it is visible exactly while
        // uiState.pendingEmptyRoot is non-null. Both dismissal and the cancel button call
        // cancelPendingRoot, so it disappears only once the view model clears that value. The
        // pending path is placed into the warning text.
        uiState.pendingEmptyRoot?.let { pending ->
            AlertDialog(
                onDismissRequest = { viewModel.cancelPendingRoot() },
                title = titleRowEmptyRoot,
                text = { Text("$pending 下没有已索引的文件，切换后用户将看不到任何媒体。", color = TextSecondary) },
                confirmButton = {
                    TextButton(
                        onClick = { viewModel.confirmPendingRoot() },
                        modifier = Modifier.testTag("nas_empty_root_confirm"),
                        content = stillSwitchText
                    )
                },
                dismissButton = {
                    TextButton(onClick = { viewModel.cancelPendingRoot() }, content = cancelDialogText)
                },
                containerColor = CardSurface,
                shape = RoundedCornerShape(20.dp)
            )
        }
    }
}

/**
 * SpaceBetween puts the label on the left and the value on the right. The testTag goes on the
 * value Text only, so UI tests can read the number or time without the label.
 */
@Composable
private fun StatLine(label: String, value: String, testTag: String) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp),
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Text(label, color = TextSecondary, fontSize = 13.sp)
        Text(value, color = TextPrimary, fontSize = 13.sp, modifier = Modifier.testTag(testTag))
    }
}

/**
 * Private top-level function, so only this file can call it.
 */
private fun showNasFileUpdateToast(context: Context, message: String) {
    // Toast needs a thread with a Looper, so call this from the main thread.
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}

/**
 * NasFileUpdateScreen 中不捕获变量的 composable lambda 的单例缓存。
 *
 * Each lambda here captures no state, so one shared instance serves every call site and
 * recomposition. Anything that needs screen state must stay out of these values.
 */
private val backIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "返回",
        tint = TextPrimary
    )
}

/**
 * Content of the top-bar refresh button; its description gives screen readers the reload action.
 */
private val refreshIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Refresh,
        contentDescription = "重新载入缓存",
        tint = GoldLight
    )
}

/**
 * Title of the directory picker dialog.
 */
private val titleRowFolder: @Composable () -> Unit = {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // The description is null because the Text beside it already names the row, so the
        // icon is decorative for accessibility.
        Icon(
            imageVector = Icons.Default.FolderOpen,
            contentDescription = null,
            tint = GoldLight,
            modifier = Modifier.size(22.dp)
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text("选择读取目录", color = TextPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * The RowScope receiver lets this be passed to a row-scoped content slot, such as a Material3
 * button's content.
 */
private val parentText: @Composable RowScope.() -> Unit = {
    Text("上一级", color = TextMuted)
}

/**
 * Content of the picker's close button, which hides the dialog without applying a path.
 */
private val closeText: @Composable RowScope.() -> Unit = {
    Text("关闭", color = TextMuted)
}

/**
 * Title of the rebuild confirmation dialog shown before startSyncAndPoll.
 */
private val titleRowWarning: @Composable () -> Unit = {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // Decorative like the folder icon. The adjacent title text carries the meaning.
        Icon(
            imageVector = Icons.Default.Warning,
            contentDescription = null,
            tint = StatusWarning,
            modifier = Modifier.size(24.dp)
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text("更新文件索引", color = TextPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * This wording tells the user what confirming will do, so it must match what the update
 * actually does.
 */
private val descriptionText: @Composable () -> Unit = {
    Text(
        "更新将扫描 NAS 全盘并重建索引，耗时可能较长。更新期间其他用户无法浏览媒体列表（正在播放不受影响），本页会显示实时进度。确认继续更新吗？",
        color = TextSecondary,
        fontSize = 14.sp,
        lineHeight = 20.sp
    )
}

/**
 * Label of the button that starts the rebuild; gold and bold to mark it as the main action.
 */
private val confirmText: @Composable RowScope.() -> Unit = {
    Text("确认更新", color = GoldLight, fontWeight = FontWeight.Bold)
}

/**
 * Label of the rebuild dialog's cancel button, which only closes the dialog.
 */
private val cancelButtonText: @Composable RowScope.() -> Unit = {
    Text("取消", color = TextMuted)
}

/**
 * Same layout and warning styling as titleRowWarning, but with a different title.
 */
private val titleRowEmptyRoot: @Composable () -> Unit = {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // Has no contentDescription for the same reason as in titleRowWarning: the title text
        // beside it says what the dialog is about.
        Icon(
            imageVector = Icons.Default.Warning,
            contentDescription = null,
            tint = StatusWarning,
            modifier = Modifier.size(24.dp)
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text("该目录在索引中未发现文件", color = TextPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Confirm label for the empty-root dialog; tapping it calls confirmPendingRoot despite the
 * warning.
 */
private val stillSwitchText: @Composable RowScope.() -> Unit = {
    Text("仍要切换", color = GoldLight, fontWeight = FontWeight.Bold)
}

/**
 * Identical to cancelButtonText, but a separate value, so one can change without the other.
 */
private val cancelDialogText: @Composable RowScope.() -> Unit = {
    Text("取消", color = TextMuted)
}
