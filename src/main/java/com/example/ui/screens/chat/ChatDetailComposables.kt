/*
 * Stateless composables that supply the fixed Chinese text, icons and theme colors for a chat
 * detail screen: the back arrow, the input placeholder, the message-actions title, and the parts
 * of a delete-confirmation dialog. None holds state or takes parameters, so callers place them
 * into slots of larger components.
 */
package com.example.ui.screens.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.statusError
import com.example.ui.theme.textMuted
import com.example.ui.theme.textPrimary
import com.example.ui.theme.textSecondary

@Composable
fun BackIcon() {
    // The string is the content description read by accessibility services, and AutoMirrored flips
    // the arrow in right-to-left layouts.
    Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", tint = textPrimary)
}

@Composable
fun InputPlaceholder() {
    Text("输入留言消息...", color = textMuted, fontSize = 14.sp)
}

@Composable
fun MessageActionsTitle() {
    Text("消息操作", color = textPrimary, fontWeight = FontWeight.Bold, fontSize = 16.sp)
}

/**
 * The RowScope receiver lets this be called only inside a Row-scoped lambda, such as a button's
 * content slot; nothing from the scope is used.
 */
@Composable
fun RowScope.CancelButtonLabel() {
    Text("取消", color = textSecondary)
}

@Composable
fun DeleteConfirmRow() {
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // The null description makes accessibility services skip the icon, since the text beside
        // it already names the action.
        Icon(Icons.Default.Delete, contentDescription = null, tint = statusError, modifier = Modifier.size(22.dp))
        Spacer(Modifier.width(8.dp))
        Text("删除此消息？", color = textPrimary, fontWeight = FontWeight.Bold, fontSize = 16.sp)
    }
}

@Composable
fun DeleteConfirmMessage() {
    Text("确定要删除该条消息吗？删除后不可恢复。", color = textSecondary, fontSize = 14.sp)
}

@Composable
fun RowScope.DeleteButtonLabel() {
    // The bold error color sets the destructive action apart from the plainer cancel label.
    Text("删除", color = statusError, fontWeight = FontWeight.Bold)
}

@Composable
fun RowScope.DismissButtonLabel() {
    // Same text and color as CancelButtonLabel.
    Text("取消", color = textSecondary)
}
