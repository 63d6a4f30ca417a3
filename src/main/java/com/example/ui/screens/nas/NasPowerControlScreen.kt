/*
 * Draws a NAS power control screen from a view model's `uiState` flow and sends the user's taps
 * back to that view model. Refresh taps call `fetchNasStatus()`, and power-on calls `powerOn()`
 * directly. Power-off first opens a local confirmation dialog and calls `powerOff()` only when the
 * user confirms. The flags `isStatusLoading`, `isPoweringOn` and `isPoweringOff` decide which
 * controls are enabled and when spinners show, so the view model must clear them for the controls
 * to work again. One-shot messages from `toastEvent` appear as long toasts, and the private
 * `NasActionButton` styles each action button from its type and loading state.
 */
package com.example.ui.screens.nas

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Warning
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.ui.components.SkeuomorphicCard
import com.example.ui.components.SkeuomorphicSunkenBox
import com.example.ui.theme.bevelHighlightStrong
import com.example.ui.theme.bevelShadowDark
import com.example.ui.theme.canvasDark
import com.example.ui.theme.canvasSurface
import com.example.ui.theme.cardSurface
import com.example.ui.theme.cardSurfaceElevated
import com.example.ui.theme.goldDark
import com.example.ui.theme.goldGlow
import com.example.ui.theme.goldLight
import com.example.ui.theme.goldPrimary
import com.example.ui.theme.statusError
import com.example.ui.theme.statusSuccess
import com.example.ui.theme.statusWarning
import com.example.ui.theme.textMuted
import com.example.ui.theme.textPrimary
import com.example.ui.theme.textSecondary
import kotlinx.coroutines.flow.collectLatest

/**
 * NasPowerControlScreen
 * Top-level screen composable that manages NAS state, loading/error feedbacks and two primary power control buttons.
 */
@Composable
fun NasPowerControlScreen(
    viewModel: NasPowerControlViewModel,
    onNavigateBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The state is collected with lifecycle awareness, so collection pauses while the lifecycle is
    // below STARTED. Each new snapshot recomposes every place below that reads a field of
    // `uiState`.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // The context is captured during composition because the toast is built inside the coroutine
    // below, where `LocalContext` cannot be read.
    val context = LocalContext.current
    // This flag is held with plain `remember`, so it resets to false if this composable leaves the
    // composition. Only the power-off button sets it to true, and every way out of the dialog sets
    // it back to false.
    var showShutdownDialog by remember { mutableStateOf(false) }

    // Collect toast events from the ViewModel
    LaunchedEffect(viewModel) {
        // The effect is keyed on the view model instance, so collection restarts only when a
        // different instance is passed in, and it is cancelled when the screen leaves the
        // composition. `show()` returns at once, so `collectLatest` never cuts off a toast that is
        // already queued.
        viewModel.toastEvent.collectLatest { message ->
            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
        }
    }

    // The Box holds both the scrolling column and the dialog. The background comes before
    // `windowInsetsPadding`, so the gradient fills the area behind the status bar while the
    // content is pushed below it.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(
                brush = androidx.compose.ui.graphics.Brush.verticalGradient(
                    colors = listOf(
                        canvasDark,
                        canvasSurface,
                        canvasDark
                    )
                )
            )
            .windowInsetsPadding(WindowInsets.statusBars),
        contentAlignment = Alignment.TopStart
    ) {
        // `verticalScroll` comes before `padding`, so the 20dp padding belongs to the scrolled
        // content and scrolls with it instead of staying fixed at the edges.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Header: Back button and Title
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The back button and title are grouped in their own Row so that `SpaceBetween` in
                // the outer Row pushes only the refresh button to the far end.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // `clip` comes before `background`, so the elevated fill is drawn as a circle,
                    // and the border is drawn over it with the same CircleShape.
                    IconButton(
                        onClick = onNavigateBack,
                        modifier = Modifier
                            .size(44.dp)
                            .clip(CircleShape)
                            .background(cardSurfaceElevated)
                            .border(1.dp, bevelHighlightStrong, CircleShape)
                            .testTag("nas_power_back_button")
                    ) {
                        // The auto-mirrored arrow flips in right-to-left layouts, so "back" keeps
                        // pointing toward the leading edge.
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.KeyboardArrowLeft,
                            contentDescription = "返回",
                            tint = textPrimary
                        )
                    }
                    Spacer(modifier = Modifier.width(16.dp))
                    // The title gets a test tag so UI tests can find it by tag rather than by its
                    // Chinese text.
                    Text(
                        text = "NAS 电源管理",
                        color = textPrimary,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.testTag("nas_power_title")
                    )
                }

                // Manual Refresh Button
                IconButton(
                    onClick = { viewModel.fetchNasStatus() },
                    enabled = !uiState.isStatusLoading,
                    modifier = Modifier
                        .size(44.dp)
                        .clip(CircleShape)
                        .background(cardSurfaceElevated)
                        .border(1.dp, bevelHighlightStrong, CircleShape)
                        .testTag("nas_power_refresh_button")
                ) {
                    // While a status fetch runs, the button is disabled and a 20dp spinner
                    // replaces the refresh icon inside the 44dp circle. The spinner and the
                    // disabled state both follow `isStatusLoading`.
                    if (uiState.isStatusLoading) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(20.dp),
                            color = goldPrimary,
                            strokeWidth = 2.dp
                        )
                    } else {
                        Icon(
                            imageVector = Icons.Default.Refresh,
                            contentDescription = "刷新状态",
                            tint = goldLight
                        )
                    }
                }
            }

            // This spacer separates the header row from the status card.
            Spacer(modifier = Modifier.height(24.dp))

            // NAS Status Card (Matte Skeuomorphic card)
            SkeuomorphicCard(
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("nas_status_card")
            ) {
                // Each visual part in this column maps the three `NasStatusType` cases to its own
                // color through a separate `when`. Adding a case means adding a branch to each of
                // those `when`s.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(24.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Status power icon
                    val statusColor = when (uiState.statusType) {
                        NasStatusType.RUNNING -> statusSuccess
                        NasStatusType.SHUTDOWN -> statusError
                        NasStatusType.UNKNOWN -> goldPrimary
                    }

                    // `shadow` comes before `clip`, so the glow is drawn outside the clipped
                    // circle. A running NAS gets a 50% alpha green glow, a shut-down NAS a red
                    // one, and UNKNOWN uses `goldGlow`. The fill fades from a 25% alpha tint of
                    // the status color into the elevated surface color.
                    Box(
                        modifier = Modifier
                            .size(88.dp)
                            .shadow(
                                elevation = 12.dp,
                                shape = CircleShape,
                                ambientColor = when (uiState.statusType) {
                                    NasStatusType.RUNNING -> statusSuccess.copy(alpha = 0.5f)
                                    NasStatusType.SHUTDOWN -> statusError.copy(alpha = 0.5f)
                                    NasStatusType.UNKNOWN -> goldGlow
                                },
                                spotColor = statusColor
                            )
                            .clip(CircleShape)
                            .background(
                                brush = androidx.compose.ui.graphics.Brush.linearGradient(
                                    colors = when (uiState.statusType) {
                                        NasStatusType.RUNNING -> listOf(statusSuccess.copy(alpha = 0.25f), cardSurfaceElevated)
                                        NasStatusType.SHUTDOWN -> listOf(statusError.copy(alpha = 0.25f), cardSurfaceElevated)
                                        NasStatusType.UNKNOWN -> listOf(cardSurfaceElevated, cardSurface)
                                    }
                                )
                            )
                            .border(
                                2.dp,
                                when (uiState.statusType) {
                                    NasStatusType.RUNNING -> statusSuccess
                                    NasStatusType.SHUTDOWN -> statusError
                                    NasStatusType.UNKNOWN -> bevelHighlightStrong
                                },
                                CircleShape
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        // The large power icon takes the status color, and UNKNOWN falls back to
                        // the neutral secondary text color.
                        Icon(
                            imageVector = Icons.Default.PowerSettingsNew,
                            contentDescription = "NAS 电源状态",
                            tint = when (uiState.statusType) {
                                NasStatusType.RUNNING -> statusSuccess
                                NasStatusType.SHUTDOWN -> statusError
                                NasStatusType.UNKNOWN -> textSecondary
                            },
                            modifier = Modifier.size(44.dp)
                        )
                    }

                    // This spacer separates the icon circle from the status label.
                    Spacer(modifier = Modifier.height(16.dp))

                    // Dynamic status text
                    val statusText = when (uiState.statusType) {
                        NasStatusType.RUNNING -> "运行中"
                        NasStatusType.SHUTDOWN -> "已关机"
                        // UNKNOWN has two labels depending on `errorMessage`. A non-null error
                        // shows the offline label. A null error shows the "checking" label, so an
                        // unknown state without an error reads as a check in progress.
                        NasStatusType.UNKNOWN -> if (uiState.errorMessage != null) "离线 / 未连接" else "检查中..."
                    }

                    // The 10dp dot and the label use the same color mapping, so both change
                    // together when `statusType` changes.
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Center
                    ) {
                        Box(
                            modifier = Modifier
                                .size(10.dp)
                                .clip(CircleShape)
                                .background(
                                    when (uiState.statusType) {
                                        NasStatusType.RUNNING -> statusSuccess
                                        NasStatusType.SHUTDOWN -> statusError
                                        NasStatusType.UNKNOWN -> textSecondary
                                    }
                                )
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(
                            text = statusText,
                            color = when (uiState.statusType) {
                                NasStatusType.RUNNING -> statusSuccess
                                NasStatusType.SHUTDOWN -> statusError
                                NasStatusType.UNKNOWN -> textSecondary
                            },
                            fontSize = 22.sp,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.testTag("nas_status_text")
                        )
                    }

                    // Uptime text if running
                    if (uiState.statusType == NasStatusType.RUNNING && uiState.uptimeText.isNotBlank()) {
                        // The uptime line and its spacer appear only when the NAS is running and
                        // `uptimeText` has visible characters. For example, an empty or all-space
                        // string hides both.
                        Spacer(modifier = Modifier.height(8.dp))
                        Text(
                            text = "运行时长：${uiState.uptimeText}",
                            color = textSecondary,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Medium,
                            modifier = Modifier.testTag("nas_uptime_text")
                        )
                    }

                    // Error description text
                    if (uiState.errorMessage != null && uiState.statusType == NasStatusType.UNKNOWN) {
                        // The error text shows only together with UNKNOWN. An `errorMessage` that
                        // is set while the status is RUNNING or SHUTDOWN is not shown in the card.
                        Spacer(modifier = Modifier.height(10.dp))
                        // The `!!` depends on the null check in the enclosing `if`, which reads
                        // the same `uiState` snapshot.
                        Text(
                            text = uiState.errorMessage!!,
                            color = statusWarning,
                            fontSize = 13.sp,
                            textAlign = androidx.compose.ui.text.style.TextAlign.Center
                        )
                    }

                    // This spacer separates the status text from the sunken refresh hint.
                    Spacer(modifier = Modifier.height(16.dp))

                    // Manual Refresh row
                    SkeuomorphicSunkenBox(modifier = Modifier.fillMaxWidth()) {
                        // This row gives a second way to refresh, besides the header button, and
                        // it uses the same `isStatusLoading` guard.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 12.dp, vertical = 8.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // This is a static hint that the status can be refreshed by hand.
                            Text(
                                text = "支持手动刷新以同步最新供电状态",
                                color = textMuted,
                                fontSize = 12.sp
                            )
                            // The label switches to its loading text during a fetch. Its
                            // `clickable` is disabled at the same time, so a tap cannot start a
                            // second fetch while one is running.
                            Text(
                                text = if (uiState.isStatusLoading) "刷新中..." else "点击刷新",
                                modifier = Modifier
                                    .clickable(
                                        enabled = !uiState.isStatusLoading,
                                        onClick = { viewModel.fetchNasStatus() }
                                    )
                                    .testTag("nas_manual_refresh_text"),
                                color = goldLight,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
            }

            // Both action buttons below use the same rule: enabled only when neither
            // `isPoweringOn` nor `isPoweringOff` is set. For example, while a power-on runs, the
            // power-off button is also dimmed, so only one power command can be started at a time
            // from this screen.
            Spacer(modifier = Modifier.height(32.dp))

            // Section title
            Text(
                text = "远程操作控制",
                color = textSecondary,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier.padding(start = 4.dp, bottom = 12.dp)
            )

            // Actions buttons
            // Power On Button (Luminous Gold skeuomorphic button)
            NasActionButton(
                text = "远程开机",
                loadingText = "正在开机...",
                isLoading = uiState.isPoweringOn,
                enabled = !uiState.isPoweringOn && !uiState.isPoweringOff,
                isPrimary = true,
                buttonType = ActionButtonType.POWER_ON,
                onClick = { viewModel.powerOn() },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 20.dp),
                testTag = "btn_nas_power_on"
            )

            // Power Off Button (Red danger button)
            NasActionButton(
                text = "远程关机",
                loadingText = "正在关机...",
                isLoading = uiState.isPoweringOff,
                enabled = !uiState.isPoweringOn && !uiState.isPoweringOff,
                isPrimary = false,
                buttonType = ActionButtonType.POWER_OFF,
                onClick = { showShutdownDialog = true },
                modifier = Modifier.fillMaxWidth(),
                testTag = "btn_nas_power_off"
            )

            // This spacer separates the action buttons from the warning note.
            Spacer(modifier = Modifier.height(24.dp))

            // Instructions disclaimer
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(cardSurfaceElevated.copy(alpha = 0.5f))
                    .padding(14.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // The warning icon has a null content description, so screen readers skip it and
                // read only the text beside it.
                Icon(
                    imageVector = Icons.Default.Warning,
                    contentDescription = null,
                    tint = statusWarning,
                    modifier = Modifier.size(18.dp)
                )
                Spacer(modifier = Modifier.width(10.dp))
                // `lineHeight` gives the wrapped reminder text even line spacing.
                Text(
                    text = "提示：关机前请确保 NAS 上的下载、备份或同步任务均已处理完毕。",
                    color = textSecondary,
                    fontSize = 12.sp,
                    lineHeight = 18.sp
                )
            }
        }

        // Safety Verification Dialog
        if (showShutdownDialog) {
            // `AlertDialog` opens in its own window, so its place after the Column does not affect
            // layout. A back press or an outside tap (`onDismissRequest`) and Cancel only clear
            // the flag. Confirm clears the flag before calling `powerOff()`, so the dialog closes
            // whatever that call does.
            AlertDialog(
                onDismissRequest = { showShutdownDialog = false },
                title = {
                    Text(
                        text = "确认关机",
                        color = textPrimary,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold
                    )
                },
                text = {
                    Text(
                        text = "请确认是否真的需要远程关机？\n\n关机后，NAS 上运行的服务将临时断开，重新启动可能需要一点时间。",
                        color = textSecondary,
                        fontSize = 14.sp,
                        lineHeight = 20.sp
                    )
                },
                confirmButton = {
                    TextButton(
                        onClick = {
                            showShutdownDialog = false
                            viewModel.powerOff()
                        },
                        modifier = Modifier.testTag("dialog_confirm_shutdown_button")
                    ) {
                        // The confirm label uses the error color to mark the destructive choice.
                        Text("确定关机", color = statusError, fontWeight = FontWeight.Bold)
                    }
                },
                dismissButton = {
                    TextButton(
                        onClick = { showShutdownDialog = false },
                        modifier = Modifier.testTag("dialog_cancel_shutdown_button")
                    ) {
                        // The cancel label uses the neutral secondary color, in contrast with the
                        // red confirm label.
                        Text("取消", color = textSecondary)
                    }
                },
                containerColor = cardSurface,
                shape = RoundedCornerShape(20.dp)
            )
        }
    }
}

/**
 * Reusable Skeuomorphic Action Button for NAS Power commands.
 */
@Composable
private fun NasActionButton(
    text: String,
    isLoading: Boolean,
    loadingText: String,
    enabled: Boolean,
    isPrimary: Boolean,
    buttonType: ActionButtonType,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    testTag: String = "nas_action_button"
) {
    // One shape is shared by the shadow, clip and border below, so all three keep the same 14dp
    // corners.
    val shape = RoundedCornerShape(14.dp)

    // Colors and highlights per button type
    val baseTop: Color
    // These colors are declared without initial values and assigned in the exhaustive `when`
    // below. The compiler requires every branch to assign all four.
    val baseBottom: Color
    val contentColor: Color
    val glowColor: Color

    // Each `ActionButtonType` needs its own branch here. A new type will not compile until it sets
    // all four colors.
    when (buttonType) {
        ActionButtonType.POWER_ON -> {
            baseTop = goldLight
            baseBottom = goldDark
            contentColor = Color(0xFF1E1400) // Dark contrast text
            glowColor = goldGlow
        }
        ActionButtonType.POWER_OFF -> {
            baseTop = Color(0xFFEF4444)
            baseBottom = Color(0xFFB91C1C)
            contentColor = Color.White
            glowColor = Color(0x66EF4444) // Red soft glow
        }
    }

    // The top color dims only when the button is disabled and not loading. A loading button keeps
    // its type color even though its caller passes `enabled = false`. For example, during power-on
    // the gold button stays gold with a spinner, while the power-off button turns to a half-alpha
    // grey.
    val background = if (!enabled && !isLoading) {
        cardSurfaceElevated.copy(alpha = 0.5f)
    } else {
        baseTop
    }

    // The bottom gradient color follows the same disabled-and-not-loading rule as the top color.
    val gradientBottomColor = if (!enabled && !isLoading) {
        cardSurface.copy(alpha = 0.5f)
    } else {
        baseBottom
    }

    // A loading button drops to a 2dp shadow, which looks pressed. A disabled button that is not
    // loading keeps the full 8dp.
    val elevation = if (isLoading) 2.dp else 8.dp

    // The shadow colors check only `enabled`, so a loading button (enabled false) casts a black
    // shadow. `clickable` comes after `clip`, so the ripple stays inside the rounded shape.
    // `padding` comes last, so the padded area is also clickable.
    val buttonModifier = modifier
        .testTag(testTag)
        .shadow(
            elevation = elevation,
            shape = shape,
            ambientColor = if (enabled) glowColor else Color.Black,
            spotColor = if (enabled) background else Color.Black
        )
        .clip(shape)
        .background(
            brush = androidx.compose.ui.graphics.Brush.verticalGradient(
                colors = listOf(background, gradientBottomColor)
            )
        )
        .border(
            width = 1.2.dp,
            brush = androidx.compose.ui.graphics.Brush.verticalGradient(
                colors = listOf(bevelHighlightStrong, bevelShadowDark)
            ),
            shape = shape
        )
        .clickable(
            enabled = enabled && !isLoading,
            onClick = onClick
        )
        .padding(horizontal = 24.dp, vertical = 15.dp)

    // The Box centers the content row within the padded, full-width button.
    Box(
        modifier = buttonModifier,
        contentAlignment = Alignment.Center
    ) {
        // The row keeps the leading icon or spinner and the label together at the center.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center
        ) {
            // While loading, a spinner with a tag built from the button's tag (for example
            // `btn_nas_power_on_progress`) and the loading text replace the icon and the normal
            // label.
            if (isLoading) {
                // The spinner uses the same content color as the text, so it stays readable on
                // either the gold or the red gradient.
                CircularProgressIndicator(
                    modifier = Modifier
                        .size(20.dp)
                        .testTag("${testTag}_progress"),
                    color = contentColor,
                    strokeWidth = 2.dp
                )
                // A 10dp gap separates the spinner from the loading text, slightly wider than the
                // 8dp gap used beside the icon.
                Spacer(modifier = Modifier.width(10.dp))
                Text(
                    text = loadingText,
                    color = contentColor,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.sp
                )
            } else {
                // When idle, the power icon is decorative, with a null content description. The
                // label text carries the meaning for screen readers.
                Icon(
                    imageVector = Icons.Default.PowerSettingsNew,
                    contentDescription = null,
                    tint = contentColor,
                    modifier = Modifier.size(20.dp)
                )
                Spacer(modifier = Modifier.width(8.dp))
                // The idle label uses the same size, weight and letter spacing as the loading
                // text, so the button keeps the same height when its content swaps.
                Text(
                    text = text,
                    color = contentColor,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.sp
                )
            }
        }
    }
}
