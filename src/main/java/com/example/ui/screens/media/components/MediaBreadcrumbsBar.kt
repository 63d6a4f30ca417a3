package com.example.ui.screens.media.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.MediaType
import com.example.data.sanitizeMediaText
import com.example.ui.components.NotificationBadge
import com.example.ui.theme.BevelHighlightStrong
import com.example.ui.theme.GoldDark
import com.example.ui.theme.GoldGlow
import com.example.ui.theme.GoldLight
import com.example.ui.theme.GoldPrimary
import com.example.ui.theme.TextMuted
import com.example.ui.theme.TextSecondary

@Composable
fun MediaBreadcrumbsBar(
    mediaType: MediaType,
    pathSegments: List<String>,
    onBackClick: () -> Unit,
    onSegmentClick: (Int) -> Unit,
    modifier: Modifier = Modifier,
    onProfileClick: (() -> Unit)? = null,
    unreadTotal: Int = 0
) {
    val scrollState = rememberScrollState()
    LaunchedEffect(pathSegments.size) {
        scrollState.animateScrollTo(scrollState.maxValue)
    }

    val isRoot = pathSegments.firstOrNull()?.equals("素材", ignoreCase = true) == true

    Row(
        modifier = modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Back button
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(20.dp))
                .background(Color.White.copy(alpha = 0.08f))
                .clickable(onClick = onBackClick)
                .padding(horizontal = 10.dp, vertical = 6.dp)
                .testTag("media_browser_back_button"),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "返回媒体中心",
                modifier = Modifier.size(18.dp),
                tint = GoldLight
            )
            Spacer(Modifier.width(4.dp))
            Text("返回", color = GoldLight, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        }

        Spacer(Modifier.width(10.dp))

        // Breadcrumbs
        Row(
            modifier = Modifier
                .weight(1f)
                .horizontalScroll(scrollState),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Path already starts with the root label
            if (isRoot) {
                pathSegments.forEachIndexed { idx, segment ->
                    val sanitizedSegment = sanitizeMediaText(segment)
                    val isLast = idx == pathSegments.size - 1
                    if (idx > 0) {
                        Text(" / ", color = TextMuted, fontSize = 14.sp)
                    }
                    Text(
                        text = sanitizedSegment,
                        modifier = Modifier
                            .clip(CircleShape)
                            .clickable { onSegmentClick(idx) }
                            .padding(horizontal = 4.dp, vertical = 4.dp)
                            .testTag("breadcrumb_segment_$idx"),
                        color = if (isLast) GoldPrimary else TextSecondary,
                        fontSize = 14.sp,
                        fontWeight = if (isLast) FontWeight.Bold else FontWeight.Normal
                    )
                }
            } else {
                // Path lacks the root label — prepend it (click to go to root)
                val isRootActive = pathSegments.isEmpty()
                Text(
                    text = "素材",
                    modifier = Modifier
                        .clip(CircleShape)
                        .clickable { onSegmentClick(-1) }
                        .padding(horizontal = 4.dp, vertical = 4.dp)
                        .testTag("breadcrumb_segment_root"),
                    color = if (isRootActive) GoldPrimary else TextSecondary,
                    fontSize = 14.sp,
                    fontWeight = if (isRootActive) FontWeight.Bold else FontWeight.Normal
                )
                pathSegments.forEachIndexed { idx, segment ->
                    val sanitizedSegment = sanitizeMediaText(segment)
                    val isLast = idx == pathSegments.size - 1
                    Text(" / ", color = TextMuted, fontSize = 14.sp)
                    Text(
                        text = sanitizedSegment,
                        modifier = Modifier
                            .clip(CircleShape)
                            .clickable { onSegmentClick(idx) }
                            .padding(horizontal = 4.dp, vertical = 4.dp)
                            .testTag("breadcrumb_segment_$idx"),
                        color = if (isLast) GoldPrimary else TextSecondary,
                        fontSize = 14.sp,
                        fontWeight = if (isLast) FontWeight.Bold else FontWeight.Normal
                    )
                }
            }
        }

        if (onProfileClick != null) {
            Spacer(Modifier.width(8.dp))
            Box(contentAlignment = Alignment.TopEnd) {
                IconButton(
                    onClick = onProfileClick,
                    modifier = Modifier
                        .size(38.dp)
                        .shadow(
                            elevation = 6.dp,
                            shape = CircleShape,
                            ambientColor = GoldGlow,
                            spotColor = GoldPrimary
                        )
                        .clip(CircleShape)
                        .background(
                            brush = Brush.linearGradient(
                                colors = listOf(GoldLight, GoldDark)
                            )
                        )
                        .border(1.dp, BevelHighlightStrong, CircleShape)
                        .testTag("media_browser_profile_button"),
                    content = personIcon
                )
                if (unreadTotal > 0) {
                    NotificationBadge(count = unreadTotal, modifier = Modifier.padding(top = 0.dp, end = 0.dp))
                }
            }
        }
    }
}

/**
 * Kept in one value so every caller shares one lambda instance; the tint is an opaque ARGB
 * literal.
 */
private val personIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.Person,
        contentDescription = "个人中心",
        modifier = Modifier.size(20.dp),
        tint = Color(0xFF1E1400)
    )
}
