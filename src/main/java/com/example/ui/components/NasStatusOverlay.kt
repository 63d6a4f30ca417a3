/*
 * Draws a modal network-status overlay: a dimmed full-screen Box and, centred in it, a white
 * rounded card that shows either the checking row or a message with close, retry and, when
 * allowed, contact-admin buttons. NetworkOverlayKind picks the card's content; the overlay keeps
 * no visibility state, so it stays on screen for as long as the caller composes it and reports
 * actions only through the callbacks. Reusable pieces are held as composable lambda values and
 * passed straight into the content slots of IconButton, Button and OutlinedButton. Test tags on
 * the overlay and each button let UI tests find them.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * NAS 状态覆盖层
 */

internal val checkingConnectionContent: @Composable ColumnScope.() -> Unit = {
    Row(
        modifier = Modifier.padding(horizontal = 24.dp, vertical = 18.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The spinner and label sit in one row 16.dp apart and centred vertically; the spinner's
        // blue is the same value used for the retry button's container.
        CircularProgressIndicator(
            modifier = Modifier.size(24.dp),
            color = Color(0xFF2563EB),
            strokeWidth = 2.5.dp
        )
        Text(
            text = "正在检测连接...",
            color = Color(0xFF0F172A),
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium
        )
    }
}

/**
 * Takes no receiver scope, so it fits any slot that expects a plain composable. contentDescription
 * gives screen readers a label for the icon.
 */
internal val closeIconContent: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = "关闭",
        modifier = Modifier.size(20.dp),
        tint = Color(0xFF94A3B8)
    )
}

/**
 * No color is set here, so the label takes the content color provided by whatever draws it, such
 * as a button's colors.
 */
internal val retryButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = "重试",
        fontSize = 15.sp,
        fontWeight = FontWeight.Medium
    )
}

/**
 * Uses the same size and weight as the retry label so both buttons read alike.
 */
internal val contactAdminButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = "联系管理员",
        fontSize = 15.sp,
        fontWeight = FontWeight.Medium
    )
}

/**
 * 全屏遮罩，挡住下方内容的点击。检测中只显示进度；网络不佳与 NAS 离线显示说明、关闭和重试，
 * NAS 离线时另有「联系管理员」。
 */
@Composable
fun NasStatusOverlay(
    kind: NetworkOverlayKind,
    onDismiss: () -> Unit,
    onRetry: () -> Unit,
    onContactAdmin: (() -> Unit)? = null,
) {
    // The empty tap handler consumes taps without acting, so tapping the dim area never dismisses;
    // only the close button calls onDismiss.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.55f))
            .pointerInput(Unit) { detectTapGestures { } }
            .testTag("nas_status_overlay"),
        contentAlignment = Alignment.Center
    ) {
        // clip comes before background so the white fill takes the rounded shape; swapping them
        // would paint square corners.
        Column(
            modifier = Modifier
                .padding(horizontal = 32.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(Color.White),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Every kind other than CHECKING takes the message branch, and any kind that is not
            // NAS_OFFLINE gets the poor-network wording.
            if (kind == NetworkOverlayKind.CHECKING) {
                checkingConnectionContent()
            } else {
                val offline = kind == NetworkOverlayKind.NAS_OFFLINE
                // The full-width Box lets the close button sit in the card's top-right corner
                // while the Column centres everything else.
                Box(Modifier.fillMaxWidth()) {
                    IconButton(
                        onClick = onDismiss,
                        modifier = Modifier.align(Alignment.TopEnd).testTag("nas_overlay_close"),
                        content = closeIconContent
                    )
                }
                Text(
                    text = if (offline) "服务暂不可用" else "网络连接不佳",
                    color = Color(0xFF0F172A),
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    text = if (offline) "服务暂不可用，可联系管理员预定资源和提前恢复服务。" else "网络较慢，部分内容可能加载失败。",
                    modifier = Modifier.padding(horizontal = 24.dp),
                    color = Color(0xFF475569),
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center
                )
                Spacer(Modifier.height(18.dp))
                Button(
                    onClick = onRetry,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp).testTag("nas_overlay_retry"),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF2563EB)),
                    content = retryButtonContent
                )
                // Both conditions are needed: the poor-network state never shows this button, and
                // a null handler hides it even when offline; the null check also lets
                // onContactAdmin be passed as a non-null onClick.
                if (offline && onContactAdmin != null) {
                    OutlinedButton(
                        onClick = onContactAdmin,
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp).testTag("nas_overlay_contact_admin"),
                        content = contactAdminButtonContent
                    )
                }
                // This bottom gap closes the message card; the checking branch relies on its row's
                // own padding instead.
                Spacer(Modifier.height(20.dp))
            }
        }
    }
}
