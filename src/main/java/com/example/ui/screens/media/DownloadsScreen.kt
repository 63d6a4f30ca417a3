/*
 * Draws the download task list from DownloadsViewModel's uiState and turns taps into view model
 * calls for refresh, pause, resume, single delete and delete-all. Polling follows the screen's
 * lifecycle: it starts on resume and stops on pause or when the effect is disposed. Every delete
 * goes through one shared confirmation dialog. A card's delete action only records its task in
 * taskPendingDelete, and the dialog then calls deleteDownload or deleteAllDownloads with the
 * chosen local-file flag and resets its own state. One-shot action messages are shown as toasts
 * and then cleared in the view model, and small callable classes give each card its per-task
 * callbacks.
 */
package com.example.ui.screens.media

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.example.data.DownloadRepository
import com.example.data.DownloadStatus
import com.example.data.DownloadTask
import com.example.ui.components.SkeuomorphicButton
import com.example.ui.components.SkeuomorphicCard
import com.example.ui.theme.accentDownload
import com.example.ui.theme.canvasDark
import com.example.ui.theme.canvasSurface
import com.example.ui.theme.cardSurfaceSunken
import com.example.ui.theme.goldPrimary
import com.example.ui.theme.statusError
import com.example.ui.theme.statusSuccess
import com.example.ui.theme.statusWarning
import com.example.ui.theme.textMuted
import com.example.ui.theme.textPrimary
import com.example.ui.theme.textSecondary

/**
 * 下载管理：服务端下载任务列表（进度/速度/大小），显示期间轮询；暂停、继续、删除（可选删除本地文件）、全部删除；
 * 本地存储路径说明。
 */
@Composable
fun DownloadsScreen(
    viewModel: DownloadsViewModel,
    onNavigateBack: () -> Unit,
    onNavigateToProfile: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    // Used both for toasts and for looking up the repository that supplies the storage path.
    val context = LocalContext.current
    // collectAsStateWithLifecycle pauses collection while the lifecycle is below STARTED, so the
    // screen picks up only the latest state once it is visible again.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val lifecycleOwner = LocalLifecycleOwner.current
    // The path is read once per context and kept across recompositions, so the storage-path dialog
    // shows this cached string rather than querying again.
    val storagePath = remember(context) { DownloadRepository.getInstance(context).publicDownloadFolderPath() }

    // Kept as a MutableState object, not a delegated var, so the same holder can be passed to
    // DeleteDownloadAction, which writes it from outside this function.
    val taskPendingDelete = remember { mutableStateOf<DownloadTask?>(null) }
    // Set by the delete-all link. When taskPendingDelete is also non-null, the dialog treats the
    // request as a single delete, because pendingTask is checked first.
    var deleteAllPending by remember { mutableStateOf(false) }
    // Starts true and is reset to true on every dismiss, so each delete dialog opens with
    // local-file deletion checked.
    var deleteLocalFile by remember { mutableStateOf(true) }
    var showStoragePath by remember { mutableStateOf(false) }

    // 显示期间轮询：回到前台继续，离开前台停止
    DisposableEffect(lifecycleOwner, viewModel) {
        // Maps only ON_RESUME and ON_PAUSE to polling calls; every other event is ignored.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> viewModel.startPolling()
                Lifecycle.Event.ON_PAUSE -> viewModel.stopPolling()
                else -> Unit
            }
        }
        // An observer added while the owner is already resumed receives the catch-up events up to
        // ON_RESUME, so polling starts on first composition without a separate call.
        lifecycleOwner.lifecycle.addObserver(observer)
        /**
         * Runs when the effect leaves composition or its keys change, detaching the observer and
         * stopping polling.
         */
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            // Needed because, once the observer is removed, no later ON_PAUSE can reach it, so
            // leaving composition while resumed would otherwise never call stopPolling.
            viewModel.stopPolling()
        }
    }

    // Keyed on the message text. A new non-null message restarts the effect, and clearing it to
    // null restarts it again but returns at once. A repeat of the same text still toasts, because
    // the key passes through null in between.
    LaunchedEffect(uiState.actionMessage) {
        val message = uiState.actionMessage ?: return@LaunchedEffect
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        // Clearing after the toast keeps a message that is still held in state from being toasted
        // again when this screen re-enters composition.
        viewModel.clearActionMessage()
    }

    // Fills the screen with a vertical gradient and pads below the status bar, so the header row
    // never sits under system icons.
    Box(
        modifier = modifier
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
                IconButton(onClick = onNavigateBack, modifier = Modifier.testTag("downloads_back_button")) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = "\u8fd4\u56de\u5a92\u4f53\u4e2d\u5fc3",
                        modifier = Modifier.size(24.dp),
                        tint = goldPrimary
                    )
                }
                Text(
                    text = "下载管理",
                    color = textPrimary,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f)
                )
                // A manual refresh that works apart from the lifecycle-driven polling and can be
                // tapped at any time.
                IconButton(
                    onClick = { viewModel.loadDownloads() },
                    modifier = Modifier.testTag("downloads_refresh_button")
                ) {
                    Icon(
                        imageVector = Icons.Default.Refresh,
                        contentDescription = "\u5237\u65b0",
                        modifier = Modifier.size(22.dp),
                        tint = textSecondary
                    )
                }
            }

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Counts whatever the current list holds, so it reads zero while the first load is
                // still running.
                Text(
                    text = "共 ${uiState.tasks.size} 个任务",
                    color = textSecondary,
                    fontSize = 13.sp,
                    modifier = Modifier.weight(1f)
                )
                Text(
                    text = "存储路径",
                    color = goldPrimary,
                    fontSize = 13.sp,
                    modifier = Modifier
                        .clickable { showStoragePath = true }
                        .padding(8.dp)
                        .testTag("downloads_storage_path_button")
                )
                // The delete-all link exists only while there are tasks, so the delete-all dialog
                // cannot be opened from here on an empty list.
                if (uiState.tasks.isNotEmpty()) {
                    Text(
                        text = "全部删除",
                        color = statusError,
                        fontSize = 13.sp,
                        modifier = Modifier
                            .clickable { deleteAllPending = true }
                            .padding(8.dp)
                            .testTag("downloads_delete_all_button")
                    )
                }
            }

            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // Branches are checked in order, and the first three apply only to an empty list.
                // A list that already has tasks stays visible during a reload or after a failed
                // poll, so an error never replaces data already shown.
                when {
                    uiState.tasks.isEmpty() && uiState.isLoading ->
                        CircularProgressIndicator(color = goldPrimary)
                    // Shown only when nothing has loaded and an error exists; retry goes through
                    // the same loadDownloads path as the refresh button.
                    uiState.tasks.isEmpty() && uiState.errorMessage != null ->
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(
                                text = uiState.errorMessage.orEmpty(),
                                color = statusError,
                                modifier = Modifier.padding(24.dp).testTag("downloads_error")
                            )
                            SkeuomorphicButton(text = "重试", onClick = { viewModel.loadDownloads() })
                        }
                    uiState.tasks.isEmpty() ->
                        Text("暂无下载任务", color = textMuted, modifier = Modifier.testTag("downloads_empty"))
                    else -> LazyColumn(
                        modifier = Modifier.fillMaxSize().testTag("downloads_list"),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                        contentPadding = PaddingValues(16.dp)
                    ) {
                        // Keying by id ties each card's remembered callbacks and its scroll
                        // position to the task across reorders. Ids must be unique within the
                        // list, because LazyColumn rejects duplicate keys.
                        items(uiState.tasks, key = { it.id }) { task ->
                            // Pause and resume actions are rebuilt when the view model instance or the task
                            // changes.
                            val onPause = remember(viewModel, task) { PauseDownloadAction(viewModel, task) }
                            val onResume = remember(viewModel, task) { ResumeDownloadAction(viewModel, task) }
                            // Depends on the task alone.
                            val onDelete = remember(task) { DeleteDownloadAction(task, taskPendingDelete) }
                            // The card only draws and forwards taps; every state change happens
                            // through these three callbacks.
                            DownloadTaskItemCard(
                                task = task,
                                onPause = onPause,
                                onResume = onResume,
                                onDelete = onDelete
                            )
                        }
                    }
                }
            }
        }
    }

    // Read once per composition, so the dialog text and the confirm lambda both refer to the same
    // task.
    val pendingTask = taskPendingDelete.value
    // One dialog serves both cases. pendingTask decides the title, the body text and which view
    // model call the confirm button makes.
    if (pendingTask != null || deleteAllPending) {
        // Clears both pending flags and restores the checkbox default. It is shared by outside-tap
        // dismissal, cancel and the end of confirm.
        val dismiss = { taskPendingDelete.value = null; deleteAllPending = false; deleteLocalFile = true }
        // Confirm passes the checkbox value as it is at click time and then calls dismiss. Closing
        // the dialog and resetting the checkbox for the next use therefore always follow a delete.
        AlertDialog(
            onDismissRequest = dismiss,
            title = { Text(if (pendingTask != null) "删除下载任务" else "删除全部下载任务", fontWeight = FontWeight.Bold) },
            text = {
                Column {
                    // Single delete shows the file name. Delete-all shows the current task count,
                    // for example 3 tasks gives the count line with 3.
                    Text(pendingTask?.fileName ?: "共 ${uiState.tasks.size} 个任务将被删除", color = textSecondary)
                    // Making the whole row clickable lets a tap on the label toggle the checkbox,
                    // not only a tap on the box itself.
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.clickable { deleteLocalFile = !deleteLocalFile }
                    ) {
                        Checkbox(
                            checked = deleteLocalFile,
                            onCheckedChange = { deleteLocalFile = it },
                            modifier = Modifier.testTag("downloads_delete_local_checkbox")
                        )
                        Text("同时删除本地文件", color = textPrimary)
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (pendingTask != null) viewModel.deleteDownload(pendingTask.id, deleteLocalFile)
                        else viewModel.deleteAllDownloads(deleteLocalFile)
                        dismiss()
                    },
                    modifier = Modifier.testTag("downloads_confirm_delete")
                ) {
                    Text("\u786e\u8ba4\u5220\u9664", color = statusError, fontWeight = FontWeight.Bold)
                }
            },
            dismissButton = {
                TextButton(onClick = dismiss) {
                    Text("\u53d6\u6d88", color = textSecondary)
                }
            }
        )
    }

    if (showStoragePath) {
        AlertDialog(
            onDismissRequest = { showStoragePath = false },
            title = {
                Text("\u672c\u5730\u5b58\u50a8\u8def\u5f84", fontWeight = FontWeight.Bold)
            },
            text = { Text(storagePath, modifier = Modifier.testTag("downloads_storage_path")) },
            confirmButton = {
                TextButton(onClick = { showStoragePath = false }) {
                    Text("\u5173\u95ed", color = textSecondary)
                }
            }
        )
    }
}

/**
 * 单个下载任务卡片：类型徽章、文件名、状态、进度条、大小与速度，以及暂停/继续/删除。
 */
@Composable
fun DownloadTaskItemCard(
    task: DownloadTask,
    onPause: () -> Unit,
    onResume: () -> Unit,
    onDelete: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Written as an expression with no else branch, so every DownloadStatus value must be listed.
    // A new status will not compile until it gets a label and a colour here.
    val (statusText, statusColor) = when (task.status) {
        DownloadStatus.DOWNLOADING -> "下载中" to accentDownload
        DownloadStatus.PAUSED -> "已暂停" to statusWarning
        DownloadStatus.COMPLETED -> "已完成" to statusSuccess
        DownloadStatus.FAILED -> "下载失败" to statusError
    }
    // The per-id test tag lets UI tests find one specific card.
    SkeuomorphicCard(
        modifier = modifier.fillMaxWidth().testTag("download_item_${task.id}"),
        shape = RoundedCornerShape(16.dp)
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The badge text comes straight from the task, drawn on a sunken rounded
                // background.
                Text(
                    text = task.typeBadge,
                    color = goldPrimary,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .background(cardSurfaceSunken, RoundedCornerShape(6.dp))
                        .padding(horizontal = 6.dp, vertical = 2.dp)
                )
                Spacer(modifier = Modifier.width(8.dp))
                // weight(1f) takes the width left after the badge and buttons, and the name is cut
                // to one ellipsized line, so long names never push the buttons off the card.
                Text(
                    text = task.fileName,
                    color = textPrimary,
                    fontSize = 15.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f)
                )
                // Pause while downloading; continue when paused or failed; a finished task only deletes.
                if (task.status == DownloadStatus.DOWNLOADING) {
                    // The 36dp buttons wrap 20dp icons, so the touch area is larger than the drawn
                    // glyph.
                    IconButton(onClick = onPause, modifier = Modifier.size(36.dp).testTag("download_pause_${task.id}")) {
                        /**
                         * The two 20dp icons below share a size so they line up as a set. The 24dp back icon and 22dp
                         * refresh icon are sized on their own.
                         */
                        Icon(
                            imageVector = Icons.Default.Pause,
                            contentDescription = "\u6682\u505c",
                            modifier = Modifier.size(20.dp),
                            tint = statusWarning
                        )
                    }
                } else if (task.status == DownloadStatus.PAUSED || task.status == DownloadStatus.FAILED) {
                    // FAILED shares the resume button with PAUSED, so retrying a failed download
                    // uses the same resumeDownload call.
                    IconButton(onClick = onResume, modifier = Modifier.size(36.dp).testTag("download_resume_${task.id}")) {
                        Icon(
                            imageVector = Icons.Default.PlayArrow,
                            contentDescription = "\u7ee7\u7eed",
                            modifier = Modifier.size(20.dp),
                            tint = accentDownload
                        )
                    }
                }
                // Delete is offered in every status, including COMPLETED, where it is the only
                // action.
                IconButton(onClick = onDelete, modifier = Modifier.size(36.dp).testTag("download_delete_${task.id}")) {
                    /**
                     * The tint keeps the error colour at 85% alpha, so this icon reads slightly softer than text
                     * drawn in full statusError.
                     */
                    Icon(
                        imageVector = Icons.Default.Delete,
                        contentDescription = "\u5220\u9664\u4efb\u52a1",
                        modifier = Modifier.size(20.dp),
                        tint = statusError.copy(alpha = 0.85f)
                    )
                }
            }
            Spacer(modifier = Modifier.height(8.dp))
            // The bar takes the status colour, so a paused bar matches its warning-coloured label
            // and a failed bar matches its error label.
            LinearProgressIndicator(
                progress = { task.progressFraction },
                modifier = Modifier.fillMaxWidth().height(6.dp),
                color = statusColor,
                trackColor = cardSurfaceSunken
            )
            Spacer(modifier = Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Joins the status label with the integer percent, for example a downloading task
                // at 42 shows its label, a middle dot and 42%.
                Text(
                    text = "$statusText · ${task.progress}%",
                    color = statusColor,
                    fontSize = 12.sp,
                    modifier = Modifier.testTag("download_status_${task.id}")
                )
                Spacer(modifier = Modifier.weight(1f))
                // Blank parts are dropped before joining, so there are no stray separators. A
                // sizeText of "12 MB" with a blank speedText gives just "12 MB", and two blank
                // parts give empty text.
                Text(
                    text = listOf(task.sizeText, task.speedText).filter { it.isNotBlank() }.joinToString("  "),
                    color = textSecondary,
                    fontSize = 12.sp
                )
            }
            // The creation time is shown exactly as the task holds it, with no formatting here.
            Text(text = task.createdAt, color = textMuted, fontSize = 11.sp)
        }
    }
}

/**
 * Pauses by id from the task captured at construction.
 */
internal class PauseDownloadAction(
    private val viewModel: DownloadsViewModel,
    private val task: DownloadTask
) : () -> Unit {
    /**
     * Uses only the id of the task captured at construction, so a stale instance would still
     * target the same task.
     */
    override fun invoke() {
        viewModel.pauseDownload(task.id)
    }
}

/**
 * Resumes by id from the task captured at construction.
 */
internal class ResumeDownloadAction(
    private val viewModel: DownloadsViewModel,
    private val task: DownloadTask
) : () -> Unit {
    /**
     * Used for both PAUSED and FAILED cards; only the id is sent to the view model.
     */
    override fun invoke() {
        viewModel.resumeDownload(task.id)
    }
}

/**
 * Only marks the task as pending deletion; nothing is removed here.
 */
internal class DeleteDownloadAction(
    private val task: DownloadTask,
    private val taskPendingDelete: MutableState<DownloadTask?>
) : () -> Unit {
    /**
     * Writing the shared holder makes DownloadsScreen recompose with a non-null pendingTask and
     * open its confirmation dialog.
     */
    override fun invoke() {
        taskPendingDelete.value = task
    }
}
