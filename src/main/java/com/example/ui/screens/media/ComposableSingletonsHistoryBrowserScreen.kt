package com.example.ui.screens.media

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.goldPrimary
import com.example.ui.theme.statusError
import com.example.ui.theme.textSecondary

/**
 * Holds the fixed slot contents for the history browser screen as lambda values. Each one is built
 * once, when the object is first used, so every caller passes the same instance. The lambdas typed
 * RowScope.() -> Unit fit row-shaped slots such as button content, and the plain ones fit slots
 * such as a dialog title or text. Confirm labels use statusError and cancel labels use
 * textSecondary, so the destructive choice stands out.
 */
object ComposableSingletonsHistoryBrowserScreen {
    // TopBar 返回按钮图标
    val lambdaMinus646650841: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "返回媒体中心",
            modifier = Modifier.size(24.dp),
            tint = goldPrimary
        )
    }

    // 刷新按钮图标
    val lambdaMinus1910172144: @Composable () -> Unit = {
        Icon(
            Icons.Default.Refresh,
            contentDescription = "刷新",
            modifier = Modifier.size(22.dp),
            tint = textSecondary
        )
    }

    // 选择模式 - 取消文字按钮
    val lambda798592570: @Composable RowScope.() -> Unit = {
        Text("取消", color = textSecondary, fontSize = 14.sp)
    }

    // 选择模式 - 全选文字按钮
    val lambda1496973009: @Composable RowScope.() -> Unit = {
        Text("全选", color = goldPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }

    // 清空确认弹窗 - 标题
    val lambdaMinus1309326316: @Composable () -> Unit = {
        Text("清空历史记录", fontWeight = FontWeight.Bold)
    }

    // 清空确认弹窗 - 文字内容
    val lambdaMinus91046699: @Composable () -> Unit = {
        Text("确认清空历史记录吗？将从服务器永久删除，此操作不可恢复。")
    }

    // 单条删除确认弹窗 - 确认按钮文字
    val lambdaMinus2011493002: @Composable RowScope.() -> Unit = {
        Text("确认删除", color = statusError, fontWeight = FontWeight.Bold)
    }

    // 清空确认弹窗 - 确认按钮文字
    val lambdaMinus2124273075: @Composable RowScope.() -> Unit = {
        Text("确认清空", color = statusError, fontWeight = FontWeight.Bold)
    }

    // 清空确认弹窗 - 取消按钮文字
    val lambda312286159: @Composable RowScope.() -> Unit = {
        Text("取消", color = textSecondary)
    }

    // 单条删除确认弹窗 - 标题
    val lambdaMinus531705475: @Composable () -> Unit = {
        Text("删除记录", fontWeight = FontWeight.Bold)
    }

    // 单条删除确认弹窗 - 取消按钮文字
    val lambdaMinus1235245448: @Composable RowScope.() -> Unit = {
        Text("取消", color = textSecondary)
    }
}
