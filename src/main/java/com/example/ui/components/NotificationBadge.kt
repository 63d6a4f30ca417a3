/*
 * Shows a small circular badge with a formatted unread count, and shows nothing when the count is
 * zero or negative. The count becomes text through formatBadgeText, which is centered in a Box
 * clipped to a circle with a fill and a thin border. Callers can override all three colors.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.data.formatBadgeText
import com.example.ui.theme.CanvasDark

@Composable
fun NotificationBadge(
    count: Int,
    modifier: Modifier = Modifier,
    backgroundColor: Color = Color(0xFFE53935),
    borderColor: Color = CanvasDark,
    textColor: Color = Color.White
) {
    // Returning early means no layout is emitted at all, so the caller's modifier is not applied
    // either.
    if (count <= 0) return

    val badgeText = formatBadgeText(count)

    Box(
        modifier = modifier
            .defaultMinSize(minWidth = 18.dp, minHeight = 18.dp)
            .clip(CircleShape)
            .background(backgroundColor)
            .border(1.5.dp, borderColor, CircleShape)
            .padding(horizontal = 4.dp, vertical = 1.dp)
            .testTag("unread_notification_badge"),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = badgeText,
            color = textColor,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            lineHeight = 12.sp
        )
    }
}
