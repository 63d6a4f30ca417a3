/*
 * Renders the pull-to-refresh header as a rounded capsule holding an icon or spinner and a status
 * label. It is driven by the pull fraction from the PullToRefreshState and by the isRefreshing
 * flag supplied by the caller. The graphics layer slides and fades the capsule with the pull, and
 * the same flag swaps the icon for a spinner and changes the label. It must be called inside a
 * Box, which it uses to pin itself to the top center below topInset.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.cardSurface
import com.example.ui.theme.goldLight
import com.example.ui.theme.goldPrimary

/**
 * 媒体页卡片风格的下拉刷新指示器：金色圆角胶囊。
 * 刷新状态由调用方传入。
 */
@Composable
fun BoxScope.MediaPullRefreshIndicator(
    state: PullToRefreshState,
    isRefreshing: Boolean,
    topInset: Dp = 0.dp
) {
    val density = LocalDensity.current
    // This is the material default threshold converted to pixels: the distance at which the
    // capsule's bottom edge reaches its resting line.
    val triggerDistancePx = with(density) { PullToRefreshDefaults.PositionalThreshold.toPx() }
    val progress = state.distanceFraction

    // distanceFraction can exceed 1 on overpull, so the release prompt shows from the threshold
    // onward. Refreshing takes precedence over any pull amount.
    val label = when {
        isRefreshing -> "正在刷新…"
        progress >= 1f -> "松开立即刷新"
        else -> "继续下拉刷新"
    }

    Box(
        modifier = Modifier
            .align(Alignment.TopCenter)
            .padding(top = topInset)
            .graphicsLayer {
                // 拖拽时把头部从上方带入可视区域；刷新中停在触发线以下。
                translationY = if (isRefreshing) {
                    triggerDistancePx - size.height
                } else {
                    // The offset follows the pull and is not clamped. With a 200 px threshold and
                    // a 40 px capsule, progress 0 gives -40 (just above the top), progress 0.5
                    // gives 60, and progress 1 puts the bottom edge on the threshold line.
                    triggerDistancePx * progress - size.height
                }
                // Alpha is clamped because overpull would push it above 1. During refresh it stays
                // fully opaque.
                alpha = if (isRefreshing) 1f else progress.coerceIn(0f, 1f)
            },
        contentAlignment = Alignment.TopStart
    ) {
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(16.dp))
                .background(cardSurface.copy(alpha = 0.96f))
                .border(0.8.dp, goldPrimary.copy(alpha = 0.55f), RoundedCornerShape(16.dp))
                .padding(horizontal = 14.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (isRefreshing) {
                CircularProgressIndicator(
                    modifier = Modifier.size(14.dp),
                    strokeWidth = 2.dp,
                    color = goldPrimary
                )
            } else {
                Icon(
                    imageVector = Icons.Default.Refresh,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = goldLight
                )
            }
            Spacer(Modifier.width(6.dp))
            Text(
                text = label,
                color = goldLight,
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium
            )
        }
    }
}
