/*
 * Shows one user's admin detail: a header with the name and a per-tab refresh, a row of six tabs,
 * and the body for the selected tab, all fed by UserDetailViewModel flows. The tab index lives in
 * the view model, and selecting a tab or retrying a failed list goes through selectTab and
 * refreshCurrentTab. Four dialogs sit outside the main column and are driven by local state:
 * remark editing, reset confirmation, the new-password result and delete confirmation. The view
 * model's remark, reset and delete calls answer through callbacks, which decide whether a dialog
 * closes, a toast appears or the screen navigates back. The log tabs share LogTabList and reuse
 * the card content functions from the logs screen.
 */
package com.example.ui.screens.admin

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.data.AdminUser
import com.example.data.UserDevice
import com.example.data.getDisplayName
import com.example.data.resolveLogMediaName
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
import com.example.ui.util.GaodeMapLauncher

/**
 * The order matters. Each index here is the selectedTab value matched in the when below: 0 info, 1
 * devices, 2 login, 3 media, 4 favorites and 5 search. The info tab's "more" link jumps to the
 * login logs by selecting index 2.
 */
private val DETAIL_TABS = listOf("基本信息", "设备", "登录记录", "浏览记录", "收藏记录", "搜索记录")

/**
 * 单个用户的管理详情：基本信息（在线、备注、登录概况、定位与地图）、设备与各类日志 Tab，
 * 以及修改备注、重置密码、删除用户。
 */
@Composable
fun UserDetailScreen(
    viewModel: UserDetailViewModel,
    onNavigateBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Each flow is collected with collectAsStateWithLifecycle, so updates stop while the screen is
    // below STARTED and resume on return.
    val user by viewModel.userInfo.collectAsStateWithLifecycle()
    val loginProfile by viewModel.loginProfile.collectAsStateWithLifecycle()
    val selectedTab by viewModel.selectedTabIndex.collectAsStateWithLifecycle()
    val loginLogsState by viewModel.loginLogsState.collectAsStateWithLifecycle()
    val mediaLogsState by viewModel.mediaLogsState.collectAsStateWithLifecycle()
    val favoriteLogsState by viewModel.favoriteLogsState.collectAsStateWithLifecycle()
    val searchLogsState by viewModel.searchLogsState.collectAsStateWithLifecycle()
    val devicesState by viewModel.devicesState.collectAsStateWithLifecycle()
    // isOperating disables the remark save button and the reset and delete buttons while it is
    // true.
    val isOperating by viewModel.isOperating.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current

    // The value is also the text being edited. An empty string still counts as non-null and opens
    // the dialog.
    var remarkText by remember { mutableStateOf<String?>(null) } // 非空时显示备注弹窗
    var showResetConfirm by remember { mutableStateOf(false) }
    // This is non-null only after a successful reset. It holds the password shown in the result
    // dialog until done or dismiss clears it.
    var newPassword by remember { mutableStateOf<String?>(null) }
    var showDeleteConfirm by remember { mutableStateOf(false) }
    // Until userInfo emits a user, the title and the dialog texts use the raw userId.
    val displayName = user?.let { getDisplayName(it) } ?: viewModel.userId

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(colors = listOf(canvasDark, canvasSurface, canvasDark)))
            .windowInsetsPadding(WindowInsets.statusBars)
            .testTag("user_detail_screen")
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
                    contentDescription = "返回用户列表",
                    tint = textPrimary,
                )
            }
            Spacer(modifier = Modifier.width(12.dp))
            // maxLines = 1 keeps a long name on a single line, so the refresh button stays in the
            // header row.
            Text(
                text = displayName,
                color = textPrimary,
                fontSize = 19.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                modifier = Modifier.weight(1f).testTag("user_detail_title")
            )
            IconButton(onClick = { viewModel.refreshCurrentTab() }, modifier = Modifier.testTag("user_detail_refresh")) {
                // The description says the refresh applies only to the current tab, not the whole
                // screen.
                Icon(
                    imageVector = Icons.Default.Refresh,
                    contentDescription = "刷新当前Tab",
                    tint = goldLight,
                )
            }
        }
        // The transparent container lets the screen gradient show behind the tabs.
        // ScrollableTabRow lets the six titles scroll sideways when they do not fit.
        ScrollableTabRow(
            selectedTabIndex = selectedTab,
            containerColor = Color.Transparent,
            contentColor = goldPrimary,
            edgePadding = 16.dp
        ) {
            DETAIL_TABS.forEachIndexed { index, title ->
                Tab(
                    selected = selectedTab == index,
                    onClick = { viewModel.selectTab(index) },
                    text = { Text(title, color = if (selectedTab == index) goldLight else textSecondary) },
                    modifier = Modifier.testTag("user_detail_tab_$index")
                )
            }
        }
        // weight(1f) gives the tab body all the height left under the tab row.
        Box(modifier = Modifier.fillMaxWidth().weight(1f)) {
            // An index outside 0..5 matches no branch and leaves the box empty.
            when (selectedTab) {
                // onEditRemark seeds remarkText with the current remark, or "" when there is none,
                // so the dialog opens prefilled. onOpenMap passes the user's coordinates and
                // display name to the map launcher.
                0 -> UserInfoTab(
                    user = user,
                    loginProfile = loginProfile,
                    isOperating = isOperating,
                    onEditRemark = { remarkText = user?.remark.orEmpty() },
                    onShowLoginLogs = { viewModel.selectTab(2) },
                    onOpenMap = { u -> GaodeMapLauncher.openMap(context, u.latitude, u.longitude, getDisplayName(u)) },
                    onResetPassword = { showResetConfirm = true },
                    onDelete = { showDeleteConfirm = true }
                )
                // Devices are keyed by device.key, the same value DeviceCard puts in its test tag.
                // Every list tab retries through refreshCurrentTab.
                1 -> LogTabList(devicesState, { it.key }, viewModel::refreshCurrentTab) { DeviceCard(it) }
                // Renders one login log entry of the lazy list as a card.
                2 -> LogTabList(loginLogsState, { it.id }, viewModel::refreshCurrentTab) { log ->
                    // The tag embeds the log id, so logs sharing an id get identical test tags.
                    SkeuomorphicCard(
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("login_log_item_${log.id}"),
                        shape = RoundedCornerShape(16.dp),
                        content = { LoginLogCardContent(log = log) }
                    )
                }
                // From here on no userName is passed, so these cards start with the time. The name
                // from resolveLogMediaName becomes the highlight.
                3 -> LogTabList(mediaLogsState, { it.id }, viewModel::refreshCurrentTab) { log ->
                    SkeuomorphicCard(Modifier.fillMaxWidth(), RoundedCornerShape(16.dp)) {
                        MediaLogCardContent(log, resolveLogMediaName(log))
                    }
                }
                4 -> LogTabList(favoriteLogsState, { it.id }, viewModel::refreshCurrentTab) { log ->
                    SkeuomorphicCard(Modifier.fillMaxWidth(), RoundedCornerShape(16.dp)) {
                        FavoriteLogCardContent(log, resolveLogMediaName(log))
                    }
                }
                // A search card shows the keyword and result count, without a user name or test
                // tag.
                5 -> LogTabList(searchLogsState, { it.id }, viewModel::refreshCurrentTab) { log ->
                    SkeuomorphicCard(Modifier.fillMaxWidth(), RoundedCornerShape(16.dp)) { SearchLogCardContent(log) }
                }
            }
        }
    }

    // The dialog stays up while remarkText is non-null, and the field writes every edit back into
    // it. Save sends the edited text to updateRemark and is disabled while isOperating.
    remarkText?.let { text ->
        AlertDialog(
            onDismissRequest = { remarkText = null },
            title = { Text("编辑备注", color = textPrimary, fontWeight = FontWeight.Bold) },
            text = {
                OutlinedTextField(
                    value = text,
                    onValueChange = { remarkText = it },
                    modifier = Modifier.fillMaxWidth().testTag("detail_remark_input"),
                    singleLine = true,
                    /**
                     * This is the same hint as on the account screen. Two independent copies are kept, so a text
                     * change must be made in both.
                     */
                    placeholder = {
                        Text(
                            text = "请输入备注名（留空则清除备注）",
                            color = textMuted,
                        )
                    },
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = textPrimary,
                        unfocusedTextColor = textPrimary,
                        focusedBorderColor = goldPrimary,
                        unfocusedBorderColor = cardSurfaceElevated
                    )
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        viewModel.updateRemark(text) { success, msg ->
                            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                            // A toast always shows, but the dialog closes only on success, so a
                            // failed save keeps the typed text for another try.
                            if (success) remarkText = null
                        }
                    },
                    enabled = !isOperating,
                    modifier = Modifier.testTag("detail_remark_confirm")
                ) { Text("保存", color = goldPrimary, fontWeight = FontWeight.Bold) }
            },
            dismissButton = { TextButton(onClick = { remarkText = null }) { CancelLabel() } },
            containerColor = canvasSurface
        )
    }

    // The confirm flag is cleared before resetUserPassword runs. Success with a password opens the
    // result dialog. Any other outcome, including success with a null password, shows the message
    // as a toast.
    if (showResetConfirm) {
        AlertDialog(
            onDismissRequest = { showResetConfirm = false },
            title = {
                Text(
                    text = "重置密码",
                    color = textPrimary,
                    fontWeight = FontWeight.Bold,
                )
            },
            text = { Text("将为「$displayName」生成新的随机密码，该用户需用新密码重新登录。", color = textSecondary) },
            confirmButton = {
                TextButton(
                    onClick = {
                        showResetConfirm = false
                        viewModel.resetUserPassword { success, msg, password ->
                            if (success && password != null) newPassword = password
                            else Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                        }
                    },
                    modifier = Modifier.testTag("reset_password_confirm")
                ) { Text("确认重置", color = goldPrimary, fontWeight = FontWeight.Bold) }
            },
            dismissButton = { TextButton(onClick = { showResetConfirm = false }) { CancelLabel() } },
            containerColor = canvasSurface
        )
    }

    // Done and dismiss both clear newPassword, which removes the password from the screen. Copy
    // leaves the dialog open.
    newPassword?.let { password ->
        AlertDialog(
            onDismissRequest = { newPassword = null },
            /**
             * This title appears after a reset succeeds and is separate from the reset password title
             * above.
             */
            title = {
                Text(
                    text = "密码重置成功",
                    color = textPrimary,
                    fontWeight = FontWeight.Bold,
                )
            },
            text = {
                Column {
                    Text("新密码（请转告用户）：", color = textSecondary, fontSize = 14.sp)
                    Spacer(modifier = Modifier.height(8.dp))
                    // SelectionContainer lets the password be selected by hand, in addition to the
                    // copy button.
                    SelectionContainer {
                        Text(
                            text = password,
                            color = goldLight,
                            fontSize = 22.sp,
                            fontFamily = FontFamily.Monospace,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.testTag("new_password_text")
                        )
                    }
                }
            },
            /**
             * Gold and bold mark copy and done as the main action, against the grey cancel labels.
             */
            confirmButton = {
                TextButton(onClick = { newPassword = null }) {
                    Text(
                        text = "完成",
                        color = goldPrimary,
                        fontWeight = FontWeight.Bold,
                    )
                }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        clipboard.setText(AnnotatedString(password))
                        Toast.makeText(context, "已复制新密码", Toast.LENGTH_SHORT).show()
                    },
                    modifier = Modifier.testTag("copy_password_button")
                ) {
                    Text(
                        text = "复制",
                        color = goldPrimary,
                        fontWeight = FontWeight.Bold,
                    )
                }
            },
            containerColor = canvasSurface
        )
    }

    // The confirm flag is cleared before deleteUser runs. The result is shown as a long toast, and
    // only on success does the screen leave through onNavigateBack.
    if (showDeleteConfirm) {
        AlertDialog(
            onDismissRequest = { showDeleteConfirm = false },
            /**
             * The title uses red and bold because deleting a user is irreversible.
             */
            title = {
                Text(
                    text = "确认删除用户？",
                    color = statusError,
                    fontWeight = FontWeight.Bold,
                )
            },
            text = { Text("将删除「$displayName」及其收藏、历史、日志等全部数据，无法恢复。", color = textSecondary) },
            confirmButton = {
                TextButton(
                    onClick = {
                        showDeleteConfirm = false
                        viewModel.deleteUser { success, msg ->
                            Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
                            if (success) onNavigateBack()
                        }
                    },
                    modifier = Modifier.testTag("delete_user_confirm")
                ) { Text("删除", color = statusError, fontWeight = FontWeight.Bold) }
            },
            dismissButton = { TextButton(onClick = { showDeleteConfirm = false }) { CancelLabel() } },
            containerColor = canvasSurface
        )
    }
}

/**
 * The RowScope receiver limits calls to row scopes such as TextButton content, which is where the
 * three dialogs use this label.
 */
@Composable
private fun RowScope.CancelLabel() {
    Text(
        text = "取消",
        color = textSecondary,
    )
}

/** 基本信息 Tab：账号、登录概况、定位，以及重置密码与删除用户。 */
@Composable
private fun UserInfoTab(
    user: AdminUser?,
    loginProfile: UserLoginProfile,
    isOperating: Boolean,
    onEditRemark: () -> Unit,
    onShowLoginLogs: () -> Unit,
    onOpenMap: (AdminUser) -> Unit,
    onResetPassword: () -> Unit,
    onDelete: () -> Unit
) {
    // Until the user is loaded the tab is only a centred spinner and returns early, so the code
    // below can treat user as non-null.
    if (user == null) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = goldPrimary) }
        return
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        SkeuomorphicCard(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp)) {
            Column(modifier = Modifier.padding(16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // onlineKnown is checked first, so an unknown state gives the grey dot
                    // whatever online says. The text beside it follows the same order.
                    Box(
                        modifier = Modifier
                            .size(10.dp)
                            .clip(CircleShape)
                            .background(
                                when {
                                    !user.onlineKnown -> UnknownDotGray
                                    user.online -> OnlineDotGreen
                                    else -> OfflineDotRed
                                }
                            )
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(
                        text = when {
                            !user.onlineKnown -> "在线状态未知"
                            user.online -> "在线"
                            else -> "离线"
                        },
                        color = textSecondary,
                        fontSize = 13.sp,
                        modifier = Modifier.weight(1f)
                    )
                    // The role tag is "Admin" when isAdmin is true and "User" otherwise.
                    Text(text = if (user.isAdmin) "Admin" else "User", color = goldLight, fontSize = 12.sp)
                }
                Spacer(modifier = Modifier.height(10.dp))
                InfoRow("用户名", user.username)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(modifier = Modifier.weight(1f)) {
                        // A null or blank remark shows "未设置备注". The user_detail_remark tag goes on
                        // the value text.
                        InfoRow("备注", user.remark?.takeIf { it.isNotBlank() } ?: "未设置备注", "user_detail_remark")
                    }
                    IconButton(onClick = onEditRemark, modifier = Modifier.size(32.dp).testTag("edit_remark_button")) {
                        Icon(Icons.Default.Edit, contentDescription = "编辑备注", tint = goldPrimary, modifier = Modifier.size(16.dp))
                    }
                }
                // registerTime is always shown. lastSeenAt gets a row only when it is non-blank.
                InfoRow("注册时间", user.registerTime)
                if (user.lastSeenAt.isNotBlank()) InfoRow("最后在线", user.lastSeenAt)
            }
        }

        SkeuomorphicCard(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp)) {
            Column(modifier = Modifier.padding(16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("登录概况", color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    TextButton(onClick = onShowLoginLogs) {
                        /**
                         * The trailing ">" signals that tapping leads to more items. The smaller 13 sp keeps the link
                         * below heading size.
                         */
                        Text(
                            text = "更多 >",
                            color = goldLight,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
                // A 1 dp full-width bar in the elevated surface colour acts as a divider line.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(1.dp)
                        .background(cardSurfaceElevated),
                )
                Spacer(modifier = Modifier.height(8.dp))
                // loginProfile values are shown as they are, with no blank check.
                InfoRow("常用设备", loginProfile.phoneModel)
                InfoRow("最近登录", loginProfile.lastLoginTime)
                InfoRow("常用 IP", loginProfile.commonIp)
                InfoRow("IP 归属地", loginProfile.ipLocation)
            }
        }

        SkeuomorphicCard(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp)) {
            Column(modifier = Modifier.padding(16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("定位", color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    // The badge appears only for a non-blank source. It matches lowercase
                    // substrings in the order gps, wifi, ip. "WIFI" becomes "wifi" and gives WiFi,
                    // and "gps,ip" gives GPS because gps is tested first. Anything else gives
                    // Network.
                    if (user.locationSource.isNotBlank()) {
                        val source = user.locationSource.lowercase()
                        val (label, color) = when {
                            "gps" in source -> "GPS" to LocationGpsGreen
                            "wifi" in source -> "WiFi" to LocationWifiBlue
                            "ip" in source -> "IP" to LocationIpGray
                            else -> "Network" to LocationNetworkGray
                        }
                        // The badge text and its rounded outline use the same colour.
                        Text(
                            text = label,
                            color = color,
                            fontSize = 11.sp,
                            modifier = Modifier
                                .border(1.dp, color, RoundedCornerShape(6.dp))
                                .padding(horizontal = 6.dp, vertical = 2.dp)
                        )
                    }
                }
                Spacer(modifier = Modifier.height(8.dp))
                // A blank address shows "暂无定位".
                InfoRow("位置", user.locationAddress.ifBlank { "暂无定位" })
                // The coordinate row is hidden only when both values are 0.0, so a zero latitude
                // with a non-zero longitude still shows. Locale.US keeps a dot as the decimal
                // separator: 1.5 and -2.25 print as "1.50000, -2.25000".
                if (user.latitude != 0.0 || user.longitude != 0.0) {
                    InfoRow("坐标", String.format(java.util.Locale.US, "%.5f, %.5f", user.latitude, user.longitude))
                }
                // The location time row appears only when locationUpdatedText is non-blank.
                if (user.locationUpdatedText.isNotBlank()) InfoRow("定位时间", user.locationUpdatedText)
                Spacer(modifier = Modifier.height(8.dp))
                // The map button is always shown and passes the whole user to onOpenMap, whatever
                // the coordinates are.
                OutlinedButton(onClick = { onOpenMap(user) }, modifier = Modifier.testTag("open_map_button")) {
                    // The null description marks the icon as decorative, since the label beside it
                    // carries the meaning.
                    Icon(Icons.Default.Map, contentDescription = null, tint = goldLight, modifier = Modifier.size(18.dp))
                    Spacer(modifier = Modifier.width(6.dp))
                    Text("在高德地图中查看", color = goldLight)
                }
            }
        }

        // Reset and delete only open their confirmation dialogs, and both are disabled while
        // isOperating.
        SkeuomorphicButton(
            text = "重置密码",
            onClick = onResetPassword,
            modifier = Modifier.fillMaxWidth(),
            enabled = !isOperating,
            testTag = "reset_password_button"
        )
        OutlinedButton(
            onClick = onDelete,
            enabled = !isOperating,
            modifier = Modifier.fillMaxWidth().testTag("delete_user_button")
        ) {
            /**
             * Icon, gap and label are laid out horizontally by the receiving Row, all in the error colour
             * to flag deletion.
             */
            Icon(
                imageVector = Icons.Default.Delete,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = statusError,
            )
            // The 6 dp gap keeps the icon from touching the label.
            Spacer(modifier = Modifier.width(6.dp))
            Text(
                text = "删除用户",
                color = statusError,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * The label column has a fixed 76 dp width, so values line up across rows. The test tag is applied
 * only when one is given.
 */
@Composable
private fun InfoRow(label: String, value: String, testTag: String? = null) {
    Row(modifier = Modifier.padding(vertical = 3.dp)) {
        Text(text = label, color = textMuted, fontSize = 13.sp, modifier = Modifier.width(76.dp))
        Text(
            text = value,
            color = textPrimary,
            fontSize = 13.sp,
            modifier = if (testTag != null) Modifier.testTag(testTag) else Modifier
        )
    }
}

/** 一个日志 Tab 的列表：加载中、空、失败（可重试）与成功。 */
@Composable
private fun <T> LogTabList(
    state: LogTabUiState<T>,
    key: (T) -> Any,
    onRetry: () -> Unit,
    itemContent: @Composable (T) -> Unit
) {
    // Idle and Loading both show a spinner. Empty shows "暂无记录". Error shows its message with a
    // reload button that calls onRetry.
    when (state) {
        is LogTabUiState.Idle, is LogTabUiState.Loading ->
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = goldPrimary) }
        is LogTabUiState.Empty ->
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("暂无记录", color = textMuted, fontSize = 14.sp) }
        is LogTabUiState.Error -> Column(
            modifier = Modifier.fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            Text(state.message, color = statusError, fontSize = 14.sp)
            Spacer(modifier = Modifier.height(12.dp))
            SkeuomorphicButton(text = "重新加载", onClick = onRetry)
        }
        is LogTabUiState.Success -> LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // The key comes from the caller, and LazyColumn requires keys to be unique within one
            // list. The constant contentType puts every row in one reuse pool.
            items(state.items, key = key, contentType = { "log" }) { itemContent(it) }
        }
    }
}

/** 设备卡片：设备名、品牌与版本、最近活跃与 IP；账号在线状态已知时显示在线点。 */
@Composable
private fun DeviceCard(device: UserDevice) {
    // The test tag embeds device.key, so each device card is found by its key.
    SkeuomorphicCard(modifier = Modifier.fillMaxWidth().testTag("device_item_${device.key}"), shape = RoundedCornerShape(16.dp)) {
        Column(modifier = Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The status dot appears only when onlineKnown is true. Otherwise the label starts
                // the row with no spacer.
                if (device.onlineKnown) {
                    Box(
                        modifier = Modifier
                            .size(8.dp)
                            .clip(CircleShape)
                            .background(if (device.online) OnlineDotGreen else OfflineDotRed)
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                }
                Text(device.label, color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            }
            // Brand, "App " plus version, and network are joined with " · " after blanks are
            // dropped. Brand "X", version "2.1" and a blank network give "X · App 2.1". When all
            // three are blank the line is skipped.
            val details = listOf(device.brand, device.appVersion.takeIf { it.isNotBlank() }?.let { "App $it" }.orEmpty(), device.network)
                .filter { it.isNotBlank() }
            if (details.isNotEmpty()) Text(details.joinToString(" · "), color = textSecondary, fontSize = 12.sp)
            // This line is always shown, even when its fields are blank, with a full-width space
            // between the time part and the IP part.
            Text("最近登录：${device.lastActiveAt}　IP：${device.ip}", color = textMuted, fontSize = 12.sp)
        }
    }
}
