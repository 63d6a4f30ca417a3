/*
 * Decides which network-availability UI to draw over a screen, using the device status and the
 * shared NetworkErrorMonitor state, and then draws it. rememberNetworkOverlay is the single
 * decision point. It collects the monitor state, runs an escalation timer while the network is
 * degraded, classifies the situation through resolveNetworkOverlayKind and returns the kind
 * together with the full-screen flag. NetworkStatusLayer uses that pair to choose between
 * NasStatusOverlay, the bottom NetworkRetryBar and the centered NasOfflinePlaceholder. Its dismiss
 * handler writes flags back into NetworkErrorMonitor, and those flags feed the next decision.
 */
package com.example.ui.components

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.data.NasDeviceStatus
import com.example.data.NetworkErrorMonitor
import com.example.ui.theme.textMuted
import com.example.ui.theme.textPrimary
import com.example.ui.theme.textSecondary
import kotlinx.coroutines.delay

/**
 * How long isDegraded must stay true before a slow network moves from the retry bar to the
 * full-screen overlay.
 */
private const val ESCALATE_DELAY_MS = 8000L
/**
 * One accent color shared by the retry bar border, its icon and label, and the placeholder icon.
 */
private val RetryBarAccent = Color(0xFFF59E0B)

/**
 * Network / NAS availability overlay layer.
 *
 * - Slow network: retry bar at first; once degraded for 8s the overlay is shown
 *   (until dismissed, after which the retry bar comes back)
 * - NAS offline: full-screen overlay until dismissed, then an offline placeholder
 *
 * [onContactAdmin] – optional callback for the "联系管理员" button.
 * When null the placeholder button shows a coming-soon toast.
 */
@Composable
fun NetworkStatusLayer(
    status: NasDeviceStatus,
    onRetry: () -> Unit,
    onContactAdmin: (() -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    // When NAS comes back ONLINE, reset the NAS dismiss flag.
    LaunchedEffect(status) {
        // Keyed on status, so this runs once per status change rather than on every recomposition;
        // clearing the flag makes a later outage show the full overlay again instead of going
        // straight to the placeholder.
        if (status == NasDeviceStatus.ONLINE) {
            NetworkErrorMonitor.resetNasDismiss()
        }
    }

    // Recomputed on each recomposition from the status and the collected monitor state.
    val (overlayKind, showOverlayLayer) = rememberNetworkOverlay(status)

    // The retry bar and placeholder are only drawn when the overlay is hidden; CHECKING always
    // shows the overlay and NONE draws nothing.
    val showRetryBar = overlayKind == NetworkOverlayKind.NETWORK_SLOW && !showOverlayLayer
    val showOfflinePlaceholder = overlayKind == NetworkOverlayKind.NAS_OFFLINE && !showOverlayLayer

    Box(modifier = modifier.fillMaxSize()) {
        if (showOverlayLayer) {
            NasStatusOverlay(
                kind = overlayKind,
                onDismiss = {
                    when (overlayKind) {
                        // Sets the dismissed flag in the monitor state; once that state is
                        // collected again, showOverlayLayer turns false and the retry bar takes
                        // the overlay's place.
                        NetworkOverlayKind.NETWORK_SLOW -> NetworkErrorMonitor.dismissNetworkOverlay()
                        // After this, the placeholder is shown until status returns to ONLINE and
                        // the reset above clears the flag.
                        NetworkOverlayKind.NAS_OFFLINE -> NetworkErrorMonitor.dismissNasOverlay()
                        else -> {}
                    }
                },
                onRetry = onRetry,
                onContactAdmin = onContactAdmin
            )
        }

        // Non-blocking bottom retry bar or offline placeholder while the overlay isn't shown
        when {
            showRetryBar -> NetworkRetryBar(
                onRetry = onRetry,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .navigationBarsPadding()
            )
            showOfflinePlaceholder -> NasOfflinePlaceholder(
                onContactAdmin = onContactAdmin,
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(horizontal = 32.dp)
            )
        }
    }
}

/** [NetworkStatusLayer] 的全屏浮层此刻是否显示（与它同一判定）。 */
@Composable
fun rememberHasFullScreenOverlay(status: NasDeviceStatus): Boolean = rememberNetworkOverlay(status).second

/**
 * 检测中 → CHECKING；NAS 离线或连不上 → NAS_OFFLINE；在线但网络不佳 → NETWORK_SLOW。
 */
fun resolveNetworkOverlayKind(status: NasDeviceStatus, degraded: Boolean): NetworkOverlayKind = when {
    // Branch order sets priority: CHECKING beats everything, and an offline NAS beats a slow
    // network. For example, DISCONNECTED with degraded true gives NAS_OFFLINE, while ONLINE with
    // degraded true gives NETWORK_SLOW.
    status == NasDeviceStatus.CHECKING -> NetworkOverlayKind.CHECKING
    status == NasDeviceStatus.OFFLINE || status == NasDeviceStatus.DISCONNECTED -> NetworkOverlayKind.NAS_OFFLINE
    degraded -> NetworkOverlayKind.NETWORK_SLOW
    else -> NetworkOverlayKind.NONE
}

/** 当前浮层种类，以及全屏浮层是否显示。 */
@Composable
private fun rememberNetworkOverlay(status: NasDeviceStatus): Pair<NetworkOverlayKind, Boolean> {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED.
    val netState by NetworkErrorMonitor.state.collectAsStateWithLifecycle()

    // ── Slow-network escalation state ──────────────────────────────────
    var escalated by remember { mutableStateOf(false) }
    val degraded = netState.isDegraded

    // Each change of degraded cancels the previous coroutine. If degraded turns true at 0 s and
    // false at 5 s, the delay is cancelled and escalated stays false; if it stays true past 8 s,
    // escalated becomes true. The state is remembered per call site, so each caller runs its own
    // timer.
    LaunchedEffect(degraded) {
        if (!degraded) {
            escalated = false
        } else {
            delay(ESCALATE_DELAY_MS)
            escalated = true
        }
    }

    // ── Decide what to show ─────────────────────────────────────────────
    val overlayKind = resolveNetworkOverlayKind(status, degraded)

    val showOverlayLayer = when (overlayKind) {
        NetworkOverlayKind.CHECKING -> true
        // Requires both the 8 s escalation and no dismissal, so a dismissed slow-network overlay
        // stays hidden even while escalated remains true.
        NetworkOverlayKind.NETWORK_SLOW -> escalated && !netState.networkOverlayDismissed
        NetworkOverlayKind.NAS_OFFLINE -> !netState.nasOverlayDismissed
        NetworkOverlayKind.NONE -> false
    }
    // First is the kind, second is whether the full-screen overlay is shown.
    return overlayKind to showOverlayLayer
}

@Composable
fun NetworkRetryBar(
    onRetry: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Modifier order matters here: the first padding acts as an outer margin, clip, background and
    // border shape the bar, clickable makes the whole bar trigger onRetry, and the second padding
    // insets the content.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 10.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0xFF1F2937).copy(alpha = 0.94f))
            .border(1.dp, RetryBarAccent.copy(alpha = 0.45f), RoundedCornerShape(12.dp))
            .clickable(onClick = onRetry)
            .padding(horizontal = 14.dp, vertical = 12.dp)
            .testTag("network_retry_bar"),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            Icons.Filled.Warning,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = RetryBarAccent
        )
        Spacer(Modifier.width(10.dp))
        // weight(1f) takes the remaining width, pushing the retry label to the trailing edge.
        Text(
            "网络较慢，点击重试",
            modifier = Modifier.weight(1f),
            color = textPrimary,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium
        )
        // The label has its own clickable with the same onRetry; the inner clickable consumes the
        // tap, so one tap triggers a single retry.
        Text(
            "重试",
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .clickable(onClick = onRetry)
                .padding(horizontal = 10.dp, vertical = 4.dp)
                .testTag("network_retry_bar_button"),
            color = RetryBarAccent,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

@Composable
fun NasOfflinePlaceholder(
    onContactAdmin: (() -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    // The context is read during composition because composition locals cannot be read inside the
    // click callback that shows the Toast.
    val context = LocalContext.current
    Column(
        modifier = modifier.testTag("nas_offline_placeholder"),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(
            Icons.Filled.Build,
            contentDescription = null,
            modifier = Modifier.size(56.dp),
            tint = RetryBarAccent
        )
        Spacer(Modifier.height(14.dp))
        Text(
            "服务暂不可用",
            color = textPrimary,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(8.dp))
        Text(
            "服务暂不可用，正在更新媒体文件，可联系管理员预定资源和提前恢复服务。",
            color = textSecondary,
            fontSize = 13.sp,
            lineHeight = 19.sp,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(18.dp))
        SkeuomorphicButton(
            "联系管理员",
            {
                // Without a callback, the button still responds by showing a short toast instead
                // of doing nothing.
                if (onContactAdmin != null) {
                    onContactAdmin()
                } else {
                    Toast
                        .makeText(context, "功能升级中，敬请期待", Toast.LENGTH_SHORT)
                        .show()
                }
            },
            modifier = Modifier.fillMaxWidth(),
            testTag = "nas_offline_contact_admin_button"
        )
        Spacer(Modifier.height(6.dp))
        Text(
            "你也可以先切换到其他页面",
            color = textMuted,
            fontSize = 11.sp,
            textAlign = TextAlign.Center
        )
    }
}
