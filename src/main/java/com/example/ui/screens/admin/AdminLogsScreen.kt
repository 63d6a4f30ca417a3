/*
 * Shows the admin log list for one log type. Every value comes from AdminLogsViewModel's state
 * flows, and each tap, search edit, filter change, page turn or refresh goes back to the view
 * model as a method call. Only the clear-all dialog flag and the user menu flag live in the
 * composable itself. Each row is drawn by AdminLogItem. The typed card functions below wrap a
 * shared LogCardFrame, which handles clicks, long presses, selection and single delete, around
 * LogCardBody, which lays out the text. The per-type content functions are internal, and the user
 * detail screen reuses them without the frame.
 */
package com.example.ui.screens.admin

import android.widget.Toast
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.data.AdminDownloadLog
import com.example.data.AdminFavoriteLog
import com.example.data.AdminLoginLog
import com.example.data.AdminMediaLog
import com.example.data.AdminSearchLog
import com.example.data.getDisplayName
import com.example.data.logEntryId
import com.example.ui.components.SkeuomorphicButton
import com.example.ui.components.SkeuomorphicCard
import com.example.ui.theme.bevelHighlightStrong
import com.example.ui.theme.canvasDark
import com.example.ui.theme.canvasSurface
import com.example.ui.theme.cardSurfaceElevated
import com.example.ui.theme.goldLight
import com.example.ui.theme.goldPrimary
import com.example.ui.theme.statusError
import com.example.ui.theme.textMuted
import com.example.ui.theme.textPrimary
import com.example.ui.theme.textSecondary

/** 日志类型 -> 页面标题 */
private val LOG_TITLES = mapOf(
    "access" to "打开记录", "search" to "搜索记录", "favorite" to "收藏记录",
    "download" to "下载记录", "login" to "登录记录", "media" to "浏览记录"
)

/**
 * 管理端日志页：按类型列出日志，可按用户、关键词筛选，切换每页条数与（浏览记录的）排序，
 * 翻页、下拉刷新、重置筛选；长按进入多选后删除所选，或删除单条、清空全部。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AdminLogsScreen(
    viewModel: AdminLogsViewModel,
    onNavigateBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Every value is collected with collectAsStateWithLifecycle, so collection pauses while the
    // lifecycle is below STARTED. Each new emission recomposes the parts of the screen that read
    // that value.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val isRefreshing by viewModel.isRefreshing.collectAsStateWithLifecycle()
    val userOptions by viewModel.userOptions.collectAsStateWithLifecycle()
    val selectedUserId by viewModel.selectedUserId.collectAsStateWithLifecycle()
    val pageSize by viewModel.pageSize.collectAsStateWithLifecycle()
    val mediaSort by viewModel.mediaSort.collectAsStateWithLifecycle()
    val page by viewModel.page.collectAsStateWithLifecycle()
    val total by viewModel.total.collectAsStateWithLifecycle()
    val totalPages by viewModel.totalPages.collectAsStateWithLifecycle()
    val searchQuery by viewModel.searchQuery.collectAsStateWithLifecycle()
    val hideAdminLogs by viewModel.hideAdminLogs.collectAsStateWithLifecycle()
    val actionMessage by viewModel.actionMessage.collectAsStateWithLifecycle()
    // These three are kept as State holders instead of delegated values, so they can be handed to
    // AdminLogItem as they are. The header reads them through .value.
    val selectionModeState = viewModel.selectionMode.collectAsStateWithLifecycle()
    val selectedIdsState = viewModel.selectedIds.collectAsStateWithLifecycle()
    val userDirectoryState = viewModel.userDirectory.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Both flags are held by remember rather than rememberSaveable, so an open clear dialog or
    // user menu is not restored after a configuration change.
    var showClearDialog by remember { mutableStateOf(false) }
    var userMenuOpen by remember { mutableStateOf(false) }

    // The effect is keyed on the message value, so it restarts only when that value changes. A
    // non-null message shows one short toast and is then handed back through consumeActionMessage.
    // A null message does nothing.
    LaunchedEffect(actionMessage) {
        actionMessage?.let {
            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
            viewModel.consumeActionMessage()
        }
    }
    // Outside the Success state this is an empty list, so the select-all button passes no ids in
    // those states.
    val items = (uiState as? AdminLogsUiState.Success)?.items.orEmpty()

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(colors = listOf(canvasDark, canvasSurface, canvasDark)))
            .windowInsetsPadding(WindowInsets.statusBars)
            .testTag("admin_logs_screen")
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(
                onClick = onNavigateBack,
                modifier = Modifier
                    .size(44.dp)
                    .clip(CircleShape)
                    .background(cardSurfaceElevated)
                    .border(1.dp, bevelHighlightStrong, CircleShape)
            ) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "返回",
                    tint = textPrimary,
                )
            }
            Spacer(modifier = Modifier.width(12.dp))
            // In selection mode the title shows the selected count, so three selected ids give "已选
            // 3 条". Otherwise the title is looked up by logType in LOG_TITLES, and a type missing
            // from the map falls back to "日志".
            Text(
                text = if (selectionModeState.value) "已选 ${selectedIdsState.value.size} 条" else LOG_TITLES[viewModel.logType] ?: "日志",
                color = textPrimary,
                fontSize = 19.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f)
            )
            // The header swaps its actions by mode. Selection mode offers select all, delete
            // selected and done. Normal mode offers clear all and reset filters.
            if (selectionModeState.value) {
                // Select all passes the ids of the rows currently loaded, computed with
                // logEntryId, so it covers only the items of the page on screen.
                TextButton(onClick = { viewModel.selectAll(items.map { logEntryId(it) }) }) {
                    Text("全选", color = goldLight, fontSize = 14.sp)
                }
                // The button is disabled while the selection is empty, so deleteSelected is never
                // triggered from here with nothing chosen.
                TextButton(
                    onClick = { viewModel.deleteSelected() },
                    enabled = selectedIdsState.value.isNotEmpty(),
                    modifier = Modifier.testTag("logs_delete_selected")
                ) {
                    Text("删除", color = statusError, fontSize = 14.sp)
                }
                // Done leaves selection mode by calling clearSelection.
                TextButton(onClick = { viewModel.clearSelection() }) {
                    /**
                     * At 14 sp this label is smaller than the default size used by the dialog labels above.
                     */
                    Text(
                        text = "完成",
                        color = textSecondary,
                        fontSize = 14.sp,
                    )
                }
            } else {
                // Clear all only opens the confirmation dialog. clearAll itself runs from that
                // dialog's confirm button.
                TextButton(onClick = { showClearDialog = true }, modifier = Modifier.testTag("logs_clear_all")) {
                    Text("清空", color = statusError, fontSize = 14.sp)
                }
                IconButton(onClick = { viewModel.resetFilters() }, modifier = Modifier.testTag("logs_reset_filters")) {
                    Icon(
                        imageVector = Icons.Default.Clear,
                        contentDescription = "重置筛选",
                        modifier = Modifier.size(20.dp),
                        tint = textSecondary,
                    )
                }
            }
        }

        // The field is driven entirely by searchQuery. Each keystroke goes to updateSearchQuery,
        // and the text shown is whatever value the flow sends back.
        OutlinedTextField(
            value = searchQuery,
            onValueChange = { viewModel.updateSearchQuery(it) },
            placeholder = { Text("按用户、资源、关键词、IP 筛选本页...", color = textMuted, fontSize = 14.sp) },
            leadingIcon = {
                // A null description marks the icon as decorative, since the search field beside it
                // carries the meaning.
                Icon(
                    imageVector = Icons.Default.Search,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = textMuted,
                )
            },
            trailingIcon = {
                if (searchQuery.isNotEmpty()) {
                    // Both this icon and the next use the Clear image. Only the description tells them
                    // apart for screen readers: this one empties the search text, the next resets filters.
                    IconButton(onClick = { viewModel.updateSearchQuery("") }) {
                        Icon(
                            imageVector = Icons.Default.Clear,
                            contentDescription = "清空",
                            modifier = Modifier.size(18.dp),
                            tint = textMuted,
                        )
                    }
                }
            },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp).testTag("logs_search_bar"),
            singleLine = true,
            shape = RoundedCornerShape(14.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = textPrimary,
                unfocusedTextColor = textPrimary,
                focusedBorderColor = goldPrimary,
                unfocusedBorderColor = cardSurfaceElevated
            )
        )

        // horizontalScroll lets the user button, the page-size chips and the optional sort chips
        // run past the screen width and scroll sideways instead of being squeezed.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The Box anchors the DropdownMenu to the button, so the menu opens at the button's
            // position.
            Box {
                OutlinedButton(onClick = { userMenuOpen = true }, modifier = Modifier.testTag("logs_user_filter")) {
                    // The button label is resolved from userOptions. A null selectedUserId, or an
                    // id not found in the list, shows "全部用户".
                    val selectedUser = userOptions.firstOrNull { it.id == selectedUserId }
                    Text(selectedUser?.let { getDisplayName(it) } ?: "全部用户", color = goldLight, fontSize = 13.sp)
                }
                // Every menu entry closes the menu before calling selectUser. The first entry
                // passes null to drop the user filter.
                DropdownMenu(expanded = userMenuOpen, onDismissRequest = { userMenuOpen = false }) {
                    DropdownMenuItem(text = { Text("全部用户") }, onClick = {
                        userMenuOpen = false
                        viewModel.selectUser(null)
                    })
                    userOptions.forEach { user ->
                        DropdownMenuItem(text = { Text(getDisplayName(user)) }, onClick = {
                            userMenuOpen = false
                            viewModel.selectUser(user.id)
                        })
                    }
                }
            }
            // One chip is drawn for each entry of PAGE_SIZE_OPTIONS. The chip equal to the current
            // pageSize shows as selected, and tapping any chip calls setPageSize with its size.
            AdminLogsViewModel.PAGE_SIZE_OPTIONS.forEach { size ->
                FilterChip(
                    selected = pageSize == size,
                    onClick = { viewModel.setPageSize(size) },
                    label = { Text("每页 $size", fontSize = 12.sp) }
                )
            }
            // Sort chips appear only for the "media" log type, and each sort constant is paired
            // with its label. The chip whose constant equals mediaSort is marked selected.
            if (viewModel.logType == "media") {
                listOf(
                    AdminLogsViewModel.MEDIA_SORT_TIME_DESC to "最新",
                    AdminLogsViewModel.MEDIA_SORT_DURATION_DESC to "时长最长",
                    AdminLogsViewModel.MEDIA_SORT_DURATION_ASC to "时长最短"
                ).forEach { (sort, label) ->
                    FilterChip(
                        selected = mediaSort == sort,
                        onClick = { viewModel.setMediaSort(sort) },
                        label = { Text(label, fontSize = 12.sp) }
                    )
                }
            }
        }
        // The note is shown whenever hideAdminLogs is true, between the filters and the list.
        if (hideAdminLogs) {
            Text(
                text = "已隐藏管理员账号的记录",
                color = textMuted,
                fontSize = 12.sp,
                modifier = Modifier.padding(horizontal = 20.dp)
            )
        }

        // weight(1f) gives the list all the height left between the filter rows and the pager row.
        // Pulling down calls refreshLogs, and isRefreshing drives the indicator.
        PullToRefreshBox(
            isRefreshing = isRefreshing,
            onRefresh = { viewModel.refreshLogs() },
            modifier = Modifier.fillMaxWidth().weight(1f)
        ) {
            // Binding uiState to the local state lets each branch smart-cast it to its subtype.
            when (val state = uiState) {
                is AdminLogsUiState.Loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = goldPrimary)
                }
                is AdminLogsUiState.Success -> LazyColumn(
                    modifier = Modifier.fillMaxSize().testTag("admin_logs_list"),
                    contentPadding = PaddingValues(horizontal = 20.dp, vertical = 10.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Rows are keyed by logEntryId. A blank id falls back to the row index, so a
                    // blank id at index 3 gets the key "row_3".
                    items(state.items.size, key = { logEntryId(state.items[it]).ifBlank { "row_$it" } }) { index ->
                        AdminLogItem(index, state.items, selectionModeState, viewModel, selectedIdsState, userDirectoryState)
                    }
                }
                else -> Column(
                    modifier = Modifier.fillMaxSize().padding(24.dp).testTag("admin_logs_message"),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    // Unavailable shows its own title and message. Error shows its message as the
                    // title with no second line. Any other state shows "暂无记录".
                    val (title, message) = when (state) {
                        is AdminLogsUiState.Unavailable -> state.title to state.message
                        is AdminLogsUiState.Error -> state.message to ""
                        else -> "暂无记录" to ""
                    }
                    // The title is drawn in the error colour only for the Error state.
                    Text(text = title, color = if (state is AdminLogsUiState.Error) statusError else textSecondary, fontSize = 15.sp)
                    if (message.isNotBlank()) {
                        Spacer(modifier = Modifier.height(6.dp))
                        Text(text = message, color = textMuted, fontSize = 13.sp)
                    }
                    // Only the Error state offers a reload button, and it calls loadLogs.
                    if (state is AdminLogsUiState.Error) {
                        Spacer(modifier = Modifier.height(16.dp))
                        SkeuomorphicButton(text = "重新加载", onClick = { viewModel.loadLogs() })
                    }
                }
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Previous is enabled from page 2 on, and next only while page is below totalPages.
            // With page 1 of 1 both are disabled, and with totalPages 0 next stays disabled as
            // well.
            TextButton(onClick = { viewModel.prevPage() }, enabled = page > 1, modifier = Modifier.testTag("logs_prev_page")) {
                Text("上一页")
            }
            // With page 2, totalPages 5 and total 87 the label reads "第 2 / 5 页 · 共 87 条".
            Text(
                text = "第 $page / $totalPages 页 · 共 $total 条",
                color = textSecondary,
                fontSize = 13.sp,
                modifier = Modifier.weight(1f).testTag("logs_page_label"),
                textAlign = androidx.compose.ui.text.style.TextAlign.Center
            )
            TextButton(onClick = { viewModel.nextPage() }, enabled = page < totalPages, modifier = Modifier.testTag("logs_next_page")) {
                Text("下一页")
            }
        }
    }

    // The flag is cleared before clearAll is called, so the dialog closes at once whatever the
    // result. Dismissing or cancelling only clears the flag.
    if (showClearDialog) {
        AlertDialog(
            onDismissRequest = { showClearDialog = false },
            title = { Text("清空全部记录", color = textPrimary, fontWeight = FontWeight.Bold) },
            text = { Text("将删除当前类型的全部日志，无法恢复。", color = textSecondary) },
            confirmButton = {
                TextButton(
                    onClick = {
                        showClearDialog = false
                        viewModel.clearAll()
                    },
                    modifier = Modifier.testTag("logs_clear_confirm")
                ) {
                    /**
                     * The confirm label uses the error colour because clearing cannot be undone. That sets it
                     * apart from the grey cancel label.
                     */
                    Text(
                        text = "确认清空",
                        color = statusError,
                    )
                }
            },
            dismissButton = {
                TextButton(onClick = { showClearDialog = false }) {
                    Text(
                        text = "取消",
                        color = textSecondary,
                    )
                }
            },
            containerColor = canvasSurface
        )
    }
}

/**
 * 日志卡片外框：点击（多选时切换选中）、长按开始多选；多选时左侧为勾选框，否则右侧为删除该条。
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun LogCardFrame(
    id: String,
    selectionMode: Boolean,
    selected: Boolean,
    onClick: () -> Unit,
    onToggleSelect: () -> Unit,
    onLongClick: () -> Unit,
    onDelete: () -> Unit,
    content: @Composable () -> Unit
) {
    // The whole card takes both tap and long press through combinedClickable. A selected card gets
    // a gold border; otherwise null is passed.
    SkeuomorphicCard(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .testTag("log_item_$id"),
        shape = RoundedCornerShape(16.dp),
        borderColor = if (selected) goldPrimary else null
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The checkbox ignores the checked value it receives and just calls onToggleSelect, so
            // the caller's selected flag decides what is shown.
            if (selectionMode) {
                Checkbox(
                    checked = selected,
                    onCheckedChange = { onToggleSelect() },
                    colors = CheckboxDefaults.colors(checkedColor = goldPrimary)
                )
            }
            // weight(1f) lets the content take the width left over by the checkbox or the delete
            // button.
            Box(modifier = Modifier.weight(1f)) { content() }
            // The delete button shows only outside selection mode, so a row offers either its
            // checkbox or its delete button, never both.
            if (!selectionMode) {
                IconButton(onClick = onDelete, modifier = Modifier.testTag("log_delete_$id")) {
                    Icon(Icons.Default.Delete, contentDescription = "删除该条", tint = textMuted, modifier = Modifier.size(20.dp))
                }
            }
        }
    }
}

/** 卡片正文：用户名（可省略）与时间一行，其下为各条说明。 */
@Composable
private fun LogCardBody(userName: String?, time: String, highlight: String?, lines: List<String>) {
    Column(modifier = Modifier.padding(14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // When userName is null, the name and its spacer are skipped and the time starts the
            // row.
            if (userName != null) {
                // weight(1f, fill = false) lets a long name shrink and end with an ellipsis so the
                // time after it keeps its space. A short name keeps its natural width.
                Text(
                    text = userName,
                    color = textPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f, fill = false)
                )
                Spacer(modifier = Modifier.width(8.dp))
            }
            Text(text = time, color = textMuted, fontSize = 12.sp)
        }
        // A null or blank highlight draws nothing, not even the spacer above it. A present
        // highlight is capped at two lines.
        if (!highlight.isNullOrBlank()) {
            Spacer(modifier = Modifier.height(4.dp))
            Text(text = highlight, color = goldLight, fontSize = 14.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        // Blank lines are dropped here. That is why the content functions pass "" for missing
        // parts instead of building shorter lists.
        lines.filter { it.isNotBlank() }.forEach { line ->
            Spacer(modifier = Modifier.height(2.dp))
            Text(text = line, color = textSecondary, fontSize = 12.sp)
        }
    }
}

/** 登录 / 打开记录正文（userName 为空时不显示用户，如用户详情页） */
@Composable
internal fun LoginLogCardContent(log: AdminLoginLog, userName: String? = null) {
    // The card has four detail lines and no highlight. The location is appended in full-width
    // brackets only when it is non-blank. The third line joins brand, network, "App " plus
    // version, screen resolution and language with " · ", skipping blanks: brand "X" and network
    // "4G" with the rest blank give "X · 4G". If all of them are blank the line is "" and is
    // dropped. The open-source line appears only when openSource is non-blank.
    LogCardBody(
        userName, log.loginTime, null,
        listOf(
            "IP：${log.ip}" + if (log.location.isNotBlank()) "（${log.location}）" else "",
            "设备：${log.deviceLabel}",
            listOf(log.deviceBrand, log.network, log.appVersion.takeIf { it.isNotBlank() }?.let { "App $it" }.orEmpty(),
                log.screenResolution, log.language).filter { it.isNotBlank() }.joinToString(" · "),
            log.openSource.takeIf { it.isNotBlank() }?.let { "打开方式：$it" }.orEmpty()
        )
    )
}

@Composable
internal fun MediaLogCardContent(log: AdminMediaLog, mediaName: String, userName: String? = null) {
    // The media name becomes the highlight. The duration line appears only when duration is
    // non-blank, as "观看时长：" followed by the text.
    LogCardBody(userName, log.viewTime, mediaName, listOf(log.duration.takeIf { it.isNotBlank() }?.let { "观看时长：$it" }.orEmpty()))
}

@Composable
internal fun FavoriteLogCardContent(log: AdminFavoriteLog, mediaName: String, userName: String? = null) {
    // A favorite card shows only the name, the time and the media name. The empty list adds no
    // detail lines.
    LogCardBody(userName, log.favoriteTime, mediaName, emptyList())
}

@Composable
internal fun SearchLogCardContent(log: AdminSearchLog, userName: String? = null) {
    // The keyword line is always non-blank because of its prefix, so it shows even for an empty
    // keyword. A resultCount of 0 gives "结果 0 条". A negative count gives "", which LogCardBody
    // drops.
    LogCardBody(
        userName, log.searchTime, "关键词：${log.keyword}",
        listOf(if (log.resultCount >= 0) "结果 ${log.resultCount} 条" else "")
    )
}

/**
 * Each typed card passes item.id to LogCardFrame, which uses it for the "log_item_" and
 * "log_delete_" test tags, and places the matching content inside. userName is non-null here, so
 * the name is always shown.
 */
@Composable
internal fun LoginLogCard(
    item: AdminLoginLog, userName: String, selectionMode: Boolean, selected: Boolean,
    onClick: () -> Unit, onToggleSelect: () -> Unit, onLongClick: () -> Unit, onDelete: () -> Unit
) = LogCardFrame(item.id, selectionMode, selected, onClick, onToggleSelect, onLongClick, onDelete) {
    LoginLogCardContent(item, userName)
}

/**
 * The media card puts the media name in the highlight and the watch duration below it, inside the
 * shared frame.
 */
@Composable
internal fun MediaLogCard(
    item: AdminMediaLog, userName: String, mediaName: String, selectionMode: Boolean, selected: Boolean,
    onClick: () -> Unit, onToggleSelect: () -> Unit, onLongClick: () -> Unit, onDelete: () -> Unit
) = LogCardFrame(item.id, selectionMode, selected, onClick, onToggleSelect, onLongClick, onDelete) {
    MediaLogCardContent(item, mediaName, userName)
}

/**
 * The favorite card shows only user, time and media name inside the shared frame.
 */
@Composable
internal fun FavoriteLogCard(
    item: AdminFavoriteLog, userName: String, mediaName: String, selectionMode: Boolean, selected: Boolean,
    onClick: () -> Unit, onToggleSelect: () -> Unit, onLongClick: () -> Unit, onDelete: () -> Unit
) = LogCardFrame(item.id, selectionMode, selected, onClick, onToggleSelect, onLongClick, onDelete) {
    FavoriteLogCardContent(item, mediaName, userName)
}

/**
 * The search card shows the keyword and the result count inside the shared frame.
 */
@Composable
internal fun SearchLogCard(
    item: AdminSearchLog, userName: String, selectionMode: Boolean, selected: Boolean,
    onClick: () -> Unit, onToggleSelect: () -> Unit, onLongClick: () -> Unit, onDelete: () -> Unit
) = LogCardFrame(item.id, selectionMode, selected, onClick, onToggleSelect, onLongClick, onDelete) {
    SearchLogCardContent(item, userName)
}

/**
 * Unlike the other cards, the download card builds its body directly instead of through a separate
 * content function.
 */
@Composable
internal fun DownloadLogCard(
    item: AdminDownloadLog, userName: String, mediaName: String, selectionMode: Boolean, selected: Boolean,
    onClick: () -> Unit, onToggleSelect: () -> Unit, onLongClick: () -> Unit, onDelete: () -> Unit
) = LogCardFrame(item.id, selectionMode, selected, onClick, onToggleSelect, onLongClick, onDelete) {
    // The status line appears only when status is non-blank, as "状态：" followed by the status.
    LogCardBody(userName, item.downloadTime, mediaName, listOf(item.status.takeIf { it.isNotBlank() }?.let { "状态：$it" }.orEmpty()))
}
