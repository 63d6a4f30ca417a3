package com.example.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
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
