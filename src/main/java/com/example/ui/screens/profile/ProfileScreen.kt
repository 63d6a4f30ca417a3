/*
 * Renders the profile hub: a fixed header, a scrolling list of grouped entries, and several
 * dialogs, each driven by its own remembered flag that an entry sets and the dialog's buttons
 * clear. Data comes from ProfileViewModel flows and from the shared DisplayModeHolder and
 * UpdateManager flows, all collected with lifecycle awareness. A lifecycle observer refreshes
 * unread counts and cache sizes on every resume. Actions either call view-model methods, sometimes
 * with a callback that shows a toast, or invoke the navigation lambdas passed in. The warm-up
 * dialog is the exception: it is shown purely from view-model state, not from a local flag.
 */
package com.example.ui.screens.profile

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage

import com.example.data.formatFileSize
import com.example.data.local.DisplayModeHolder
import com.example.data.update.UpdateManager
import com.example.ui.components.DisplayModeSwitch
import com.example.ui.components.NotificationBadge
import com.example.ui.components.SkeuomorphicButton
import com.example.ui.components.SkeuomorphicCard
import com.example.ui.components.displayModeDescription
import com.example.ui.theme.canvasDark
import com.example.ui.theme.canvasSurface
import com.example.ui.theme.cardSurfaceElevated
import com.example.ui.theme.goldPrimary
import com.example.ui.theme.statusError
import com.example.ui.theme.textMuted
import com.example.ui.theme.textPrimary
import com.example.ui.theme.textSecondary

/**
 * 个人中心：资料（名称、头像、角色）、管理员入口或与管理员的会话、修改密码、应用锁、缩略图与视频缓存、
 * 缩略图预热与显示模式、检查更新、返回敲木鱼与退出登录。
 *
 * [onLogout] 为「返回敲木鱼」（保留登录）；[onLogoutSuccess] 在 [ProfileViewModel.logout] 之后调用。
 */
@Composable
fun ProfileScreen(
    viewModel: ProfileViewModel,
    onNavigateBack: () -> Unit,
    onLogout: () -> Unit,
    onLogoutSuccess: () -> Unit,
    onNavigateToAccountManagement: () -> Unit,
    onNavigateToNas: () -> Unit,
    onNavigateToNasFileUpdate: () -> Unit,
    onNavigateToChatList: () -> Unit,
    onNavigateToChatDetail: (String, String, String) -> Unit
) {
    // The context is used for toasts and for reading the local version name.
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so values
    // emitted while the screen is stopped are picked up when it returns.
    val profile by viewModel.profileState.collectAsStateWithLifecycle()
    val hasAppLock by viewModel.hasAppLock.collectAsStateWithLifecycle()
    val unreadTotal by viewModel.unreadTotal.collectAsStateWithLifecycle()
    val thumbnailCacheSize by viewModel.thumbnailCacheSizeBytes.collectAsStateWithLifecycle()
    val playbackCacheSize by viewModel.playbackCacheSizeBytes.collectAsStateWithLifecycle()
    val warmUp by viewModel.warmUpState.collectAsStateWithLifecycle()
    // These two flows are read directly rather than through the view model, so a change made
    // through DisplayModeHolder.set anywhere also recomposes this screen.
    val displayMode by DisplayModeHolder.mode.collectAsStateWithLifecycle()
    val hasNewVersion by UpdateManager.hasNewVersion.collectAsStateWithLifecycle()

    // There is one flag per dialog; each is set by its entry and cleared by that dialog's buttons
    // or by its dismiss request.
    var showPinDialog by remember { mutableStateOf(false) }
    // The PIN text is held here rather than inside the dialog, and every path that opens the PIN
    // dialog resets it, so a half-typed PIN never reappears.
    var pinInput by remember { mutableStateOf("") }
    var showChangePassword by remember { mutableStateOf(false) }
    var showReturnToGame by remember { mutableStateOf(false) }
    var showLogoutConfirm by remember { mutableStateOf(false) }
    var showClearThumbnails by remember { mutableStateOf(false) }
    var showClearPlayback by remember { mutableStateOf(false) }

    // 回到本页时刷新未读数与缓存大小
    DisposableEffect(lifecycleOwner, viewModel) {
        // Adding an observer to a lifecycle that is already RESUMED replays ON_CREATE, ON_START
        // and ON_RESUME to it. Both refreshes therefore also run once when the screen first
        // appears, not only when the user returns to it.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                viewModel.refreshUnreadCount()
                viewModel.refreshCacheSize()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        /**
         * Compose calls this when the effect leaves composition or its keys change. Removing the
         * observer here keeps it from outliving the screen.
         */
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    // This shared short-toast helper carries every confirmation message on this screen.
    val toast = { text: String -> Toast.makeText(context, text, Toast.LENGTH_SHORT).show() }

    // The status-bar inset padding keeps the header below the system status bar, while the
    // gradient still fills the whole box.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(canvasDark, canvasSurface, canvasDark)))
            .windowInsetsPadding(WindowInsets.statusBars)
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(onClick = onNavigateBack, modifier = Modifier.testTag("profile_back_button")) {
                    Icon(
                        imageVector =
                            Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = "返回",
                        tint = textPrimary,
                    )
                }
                Text("个人中心", color = textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            }

            // Only this column scrolls; the back-button row sits outside it and stays fixed.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                SkeuomorphicCard(modifier = Modifier.fillMaxWidth()) {
                    Row(modifier = Modifier.padding(18.dp), verticalAlignment = Alignment.CenterVertically) {
                        Box(
                            modifier = Modifier.size(64.dp).clip(CircleShape).background(cardSurfaceElevated),
                            contentAlignment = Alignment.Center
                        ) {
                            val avatar = profile.avatarUrl
                            // A null or a blank URL both fall back to the person icon, so an empty
                            // string never reaches AsyncImage.
                            if (avatar.isNullOrBlank()) {
                                Icon(Icons.Default.Person, contentDescription = null, tint = goldPrimary, modifier = Modifier.size(40.dp))
                            } else {
                                AsyncImage(model = avatar, contentDescription = "头像", modifier = Modifier.fillMaxSize())
                            }
                        }
                        Spacer(Modifier.width(16.dp))
                        Column {
                            Text(
                                profile.username,
                                color = textPrimary,
                                fontSize = 20.sp,
                                fontWeight = FontWeight.Bold,
                                modifier = Modifier.testTag("profile_username")
                            )
                            Spacer(Modifier.height(4.dp))
                            // Admins always show 管理员 whatever role holds. Otherwise a null or
                            // blank role becomes 普通用户, and any other role is shown as it is; for
                            // example, role "" gives 普通用户 and role "编辑" gives 编辑.
                            Text(
                                if (profile.isAdmin) "管理员" else profile.role?.takeIf { it.isNotBlank() } ?: "普通用户",
                                color = goldPrimary,
                                fontSize = 13.sp,
                                modifier = Modifier.testTag("profile_role")
                            )
                        }
                    }
                }

                ProfileSection("账户") {
                    // Admins get the management entries and the full chat list, while everyone
                    // else gets a single chat entry. Both variants show the same unreadTotal
                    // badge.
                    if (profile.isAdmin) {
                        ProfileEntry("账号管理", "profile_account_management", onClick = onNavigateToAccountManagement)
                        ProfileEntry("NAS 电源", "profile_nas_power", onClick = onNavigateToNas)
                        ProfileEntry("NAS 文件更新", "profile_nas_file_update", onClick = onNavigateToNasFileUpdate)
                        ProfileEntry("会话列表", "profile_chat_list", badge = unreadTotal, onClick = onNavigateToChatList)
                    } else {
                        ProfileEntry("联系管理员", "profile_chat_admin", badge = unreadTotal) {
                            // The three arguments are literals, so every non-admin opens the same
                            // conversation.
                            onNavigateToChatDetail("27", "adminmy", "")
                        }
                    }
                    ProfileEntry("修改密码", "profile_change_password") { showChangePassword = true }
                    // The row shows only whether a lock exists and never the PIN itself. Opening
                    // the dialog clears the input, so it starts empty for both setting and
                    // changing the PIN.
                    ProfileEntry("应用锁", "profile_app_lock", value = if (hasAppLock) "已开启" else "未开启") {
                        pinInput = ""
                        showPinDialog = true
                    }
                    // The label is rebuilt on every recomposition. For example, with an update
                    // pending and a local version name of 1.2, the row reads 有新版本 · v1.2, and a
                    // tap runs a check with manual = true.
                    ProfileEntry(
                        "检查更新",
                        "profile_check_update",
                        value = (if (hasNewVersion) "有新版本 · " else "") + "v" + UpdateManager.getLocalVersionName(context)
                    ) { UpdateManager.checkForUpdate(manual = true) }
                }

                // 设置 -> 缩略图
                ProfileSection("缩略图") {
                    // Selecting a mode writes to DisplayModeHolder, and the collected displayMode
                    // then recomposes the description and the warm-up row below.
                    DisplayModeSwitch(
                        selected = displayMode,
                        onSelect = { DisplayModeHolder.set(it) },
                        modifier = Modifier.align(Alignment.CenterHorizontally)
                    )
                    Text(displayModeDescription(displayMode), color = textSecondary, fontSize = 12.sp, lineHeight = 18.sp)
                    // When formatFileSize yields an empty string, the row shows 0 B instead of a
                    // blank value.
                    ProfileEntry("缩略图缓存", "profile_clear_thumbnails", value = formatFileSize(thumbnailCacheSize).ifEmpty { "0 B" }) {
                        showClearThumbnails = true
                    }
                    // Warm-up starts only when the current mode allows prefetch; otherwise a tap
                    // just shows a toast. When prefetch is allowed, the value is empty, so
                    // ProfileEntry draws no value text.
                    ProfileEntry("预热缩略图", "profile_warm_up", value = if (displayMode.allowsPrefetch) "" else "仅「纯享」模式") {
                        if (displayMode.allowsPrefetch) viewModel.startWarmUp() else toast("请先切换到「纯享」模式")
                    }
                }

                // 设置 -> 视频播放
                ProfileSection("视频播放") {
                    // Tapping only opens the confirmation; nothing is deleted until its confirm
                    // button is pressed.
                    ProfileEntry("播放缓存", "profile_clear_playback", value = formatFileSize(playbackCacheSize).ifEmpty { "0 B" }) {
                        showClearPlayback = true
                    }
                }

                // Both buttons only open confirmation dialogs; the navigation or logout happens in
                // those dialogs' confirm handlers.
                SkeuomorphicButton(
                    text = "返回敲木鱼",
                    onClick = { showReturnToGame = true },
                    modifier = Modifier.fillMaxWidth(),
                    primary = false,
                    testTag = "profile_return_game"
                )
                SkeuomorphicButton(
                    text = "退出登录",
                    onClick = { showLogoutConfirm = true },
                    modifier = Modifier.fillMaxWidth(),
                    testTag = "profile_logout"
                )
                Spacer(Modifier.height(24.dp))
            }
        }
    }

    // The screen wraps changePassword: on success it shows msg as a toast and then calls done,
    // which lets the dialog close itself through onDismiss. On failure, msg appears only inside
    // the dialog.
    if (showChangePassword) {
        ChangePasswordDialog(
            onDismiss = { showChangePassword = false },
            onSubmit = { old, new, done ->
                viewModel.changePassword(old, new) { success, msg ->
                    if (success) toast(msg)
                    // done must run on every outcome; otherwise the dialog stays in its submitting
                    // state with dismissal and cancel blocked.
                    done(success, msg)
                }
            }
        )
    }

    if (showPinDialog) {
        // Input is filtered to digits and cut to four characters, so typing or pasting "12a345"
        // stores "1234". Save is enabled only at exactly four digits.
        AlertDialog(
            onDismissRequest = { showPinDialog = false },
            title = { Text(if (hasAppLock) "修改应用锁" else "设置应用锁", color = textPrimary, fontWeight = FontWeight.Bold) },
            text = {
                OutlinedTextField(
                    value = pinInput,
                    onValueChange = { input -> pinInput = input.filter { it.isDigit() }.take(4) },
                    modifier = Modifier.fillMaxWidth().testTag("profile_pin_input"),
                    singleLine = true,
                    placeholder = { Text("请输入 4 位数字密码", color = textMuted) },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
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
                        viewModel.saveAppLockPin(pinInput)
                        showPinDialog = false
                        toast("应用锁已设置")
                    },
                    enabled = pinInput.length == 4,
                    modifier = Modifier.testTag("profile_pin_save")
                ) {
                    Text(text = "保存", color = goldPrimary, fontWeight = FontWeight.Bold)
                }
            },
            dismissButton = {
                /**
                 * Destructive labels (this one, 确认退出 and 确定清理) use statusError, while the other confirm labels
                 * use goldPrimary.
                 */
                if (hasAppLock) {
                    // With a lock set, the dismiss slot holds both the remove and cancel buttons
                    // in one Row; without one, it holds only cancel.
                    Row {
                        TextButton(
                            onClick = {
                                viewModel.removeAppLockPin()
                                showPinDialog = false
                                toast("应用锁已关闭")
                            },
                            modifier = Modifier.testTag("profile_pin_remove")
                        ) {
                            // Removing the lock calls the view model, closes the dialog and shows
                            // a toast, all in the same click.
                            Text(text = "关闭应用锁", color = statusError)
                        }
                        TextButton(onClick = { showPinDialog = false }) {
                            Text(text = "取消", color = textMuted)
                        }
                    }
                } else {
                    /**
                     * Each cancel label is a separate instance with identical content, so editing one leaves the
                     * others unchanged.
                     */
                    TextButton(onClick = { showPinDialog = false }) {
                        Text(text = "取消", color = textMuted)
                    }
                }
            },
            containerColor = canvasSurface
        )
    }

    // Confirming only clears the flag and calls onLogout; unlike the logout dialog, it never calls
    // the view model, so the login is kept.
    if (showReturnToGame) {
        AlertDialog(
            onDismissRequest = { showReturnToGame = false },
            title = {
                Text(
                    text = "返回敲木鱼",
                    color = textPrimary,
                    fontWeight = FontWeight.Bold,
                )
            },
            text = {
                // A 20 sp line height over 14 sp text leaves 6 sp beyond the font size on each line of
                // this multi-line hint.
                Text(
                    text = "返回敲木鱼页面后，可点击左上角的小木鱼直接进入媒体中心；如果设置了应用锁，则需要输入应用锁密码才可以进入媒体中心。",
                    color = textSecondary,
                    fontSize = 14.sp,
                    lineHeight = 20.sp,
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        showReturnToGame = false
                        onLogout()
                    },
                    modifier = Modifier.testTag("profile_return_game_confirm")
                ) {
                    Text(text = "返回敲木鱼", color = goldPrimary, fontWeight = FontWeight.Bold)
                }
            },
            dismissButton = {
                Row {
                    TextButton(onClick = { showReturnToGame = false }) {
                        Text(text = "取消", color = textMuted)
                    }
                    // Without an app lock, the media centre opens straight from the game: offer
                    // to set one first.
                    if (!hasAppLock) {
                        // This switches dialogs by clearing this flag and opening the PIN dialog
                        // with empty input. Once the PIN dialog closes, the user is back on the
                        // screen, not in this dialog.
                        TextButton(onClick = {
                            showReturnToGame = false
                            pinInput = ""
                            showPinDialog = true
                        }) {
                            Text(text = "设置应用锁", color = goldPrimary)
                        }
                    }
                }
            },
            containerColor = canvasSurface
        )
    }

    if (showLogoutConfirm) {
        // Confirming clears the flag first, then calls viewModel.logout() and onLogoutSuccess() in
        // that order; cancel and outside taps only clear the flag.
        AlertDialog(
            onDismissRequest = { showLogoutConfirm = false },
            title = {
                Text(
                    text = "退出登录确认",
                    color = textPrimary,
                    fontWeight = FontWeight.Bold,
                )
            },
            text = {
                // No lineHeight is set, so this message takes the line height of the surrounding text
                // style.
                Text(
                    text = "确认退出当前账号？退出后将清除本地登录凭证并回到木鱼页面。",
                    color = textSecondary,
                    fontSize = 14.sp,
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        showLogoutConfirm = false
                        viewModel.logout()
                        onLogoutSuccess()
                    },
                    modifier = Modifier.testTag("profile_logout_confirm")
                ) {
                    Text(text = "确认退出", color = statusError, fontWeight = FontWeight.Bold)
                }
            },
            dismissButton = {
                TextButton(onClick = { showLogoutConfirm = false }) {
                    Text(text = "取消", color = textMuted)
                }
            },
            containerColor = canvasSurface
        )
    }

    // Confirming closes the dialog before the clear starts. The toast comes from the callback with
    // the freed byte count, and it reads 已清理 0 B whenever formatFileSize returns an empty string.
    if (showClearThumbnails) {
        AlertDialog(
            onDismissRequest = { showClearThumbnails = false },
            title = {
                Text(
                    text = "确定要清理缩略图吗？",
                    color = textPrimary,
                    fontWeight = FontWeight.Bold,
                )
            },
            text = {
                // Same 14 sp size and 20 sp line height as the app lock hint, so both long warnings wrap
                // with equal spacing.
                Text(
                    text = "这将导致所有网格重新生成缩略图。弱网环境下浏览会明显变慢并消耗流量，且需要一定时间才能补齐。确定继续吗？",
                    color = textSecondary,
                    fontSize = 14.sp,
                    lineHeight = 20.sp,
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        showClearThumbnails = false
                        viewModel.clearThumbnailCache { freed -> toast("已清理 " + formatFileSize(freed).ifEmpty { "0 B" }) }
                    },
                    modifier = Modifier.testTag("profile_clear_thumbnails_confirm")
                ) {
                    Text(text = "确定清理", color = statusError, fontWeight = FontWeight.Bold)
                }
            },
            dismissButton = {
                TextButton(onClick = { showClearThumbnails = false }) { Text(text = "取消", color = textMuted) }
            },
            containerColor = canvasSurface
        )
    }

    // This follows the same flow as thumbnail clearing, with a shorter message and the playback
    // cache as the target.
    if (showClearPlayback) {
        AlertDialog(
            onDismissRequest = { showClearPlayback = false },
            title = { Text("确定要清理视频缓存吗？", color = textPrimary, fontWeight = FontWeight.Bold) },
            text = { Text("已缓存的视频片段将被删除，再次播放时需要重新加载。", color = textSecondary, fontSize = 14.sp) },
            confirmButton = {
                TextButton(
                    onClick = {
                        showClearPlayback = false
                        viewModel.clearPlaybackCache { freed -> toast("已清理 " + formatFileSize(freed).ifEmpty { "0 B" }) }
                    },
                    modifier = Modifier.testTag("profile_clear_playback_confirm")
                ) {
                    Text(text = "确定清理", color = statusError, fontWeight = FontWeight.Bold)
                }
            },
            dismissButton = {
                TextButton(onClick = { showClearPlayback = false }) { Text(text = "取消", color = textMuted) }
            },
            containerColor = canvasSurface
        )
    }

    // The dialog appears while warm-up runs and stays after it finishes, until
    // acknowledgeWarmUpFinished changes the state. The empty onDismissRequest means back presses
    // and outside taps do nothing.
    if (warmUp.running || warmUp.finished) {
        AlertDialog(
            onDismissRequest = {},
            title = {
                Text(if (warmUp.finished) "缩略图预热完成" else "正在预热缩略图", color = textPrimary, fontWeight = FontWeight.Bold)
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (warmUp.running) {
                        // A total of 0 shows an empty bar instead of dividing zero by zero; for
                        // example, done 30 with total 120 fills a quarter of the bar.
                        LinearProgressIndicator(
                            progress = { if (warmUp.total > 0) warmUp.done.toFloat() / warmUp.total else 0f },
                            modifier = Modifier.fillMaxWidth(),
                            color = goldPrimary
                        )
                    }
                    // These counts show in both the running and the finished state, so the final
                    // totals stay visible after completion.
                    Text(
                        "已处理 ${warmUp.done} / ${warmUp.total}，新生成视频缩略图 ${warmUp.generated} 个，补录时长 ${warmUp.backfilled} 个",
                        color = textSecondary,
                        fontSize = 13.sp,
                        modifier = Modifier.testTag("profile_warm_up_progress")
                    )
                }
            },
            confirmButton = {
                if (warmUp.finished) {
                    // Only the finished state offers acknowledgement. The running state offers
                    // only cancelWarmUp, and the view model decides how the dialog's state changes
                    // after that.
                    TextButton(onClick = { viewModel.acknowledgeWarmUpFinished() }) {
                        Text("知道了", color = goldPrimary, fontWeight = FontWeight.Bold)
                    }
                } else {
                    TextButton(onClick = { viewModel.cancelWarmUp() }, modifier = Modifier.testTag("profile_warm_up_cancel")) {
                        Text("取消预热", color = statusError)
                    }
                }
            },
            containerColor = canvasSurface
        )
    }
}

/** 一组设置：标题加卡片。 */
@Composable
private fun ProfileSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    // The title sits above the card, and content runs in ColumnScope, so children such as
    // DisplayModeSwitch can use align inside the card.
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(title, color = textMuted, fontSize = 13.sp, modifier = Modifier.padding(start = 4.dp))
        SkeuomorphicCard(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(vertical = 6.dp, horizontal = 4.dp), content = content)
        }
    }
}

/** 一行入口：名称、右侧数值与未读角标。 */
@Composable
private fun ProfileEntry(
    title: String,
    testTag: String,
    value: String = "",
    badge: Int = 0,
    onClick: () -> Unit
) {
    // clickable comes before padding, so the whole padded row, not just its text, responds to
    // taps; the test tag is applied to the row itself.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp)
            .testTag(testTag),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(title, color = textPrimary, fontSize = 15.sp, modifier = Modifier.weight(1f))
        // The badge is placed before the value text, so on rows that have both, the badge comes
        // first.
        NotificationBadge(count = badge)
        // An empty value adds neither the spacer nor the text, so rows without a value end at the
        // badge.
        if (value.isNotEmpty()) {
            Spacer(Modifier.width(8.dp))
            Text(value, color = textSecondary, fontSize = 13.sp)
        }
    }
}
