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
 * Holds composable lambdas that capture no state, so each is built once and the same instance is
 * passed on every recomposition.
 */
object FavoritesScreenSingletons {
    /**
     * The RowScope receiver matches the content slot of Material 3 buttons. The plain () -> Unit
     * values suit icon, title or text slots.
     */
    val lambda1499945776: @Composable RowScope.() -> Unit = { Text("全选", color = goldPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold) }
    /**
     * Accessibility services announce contentDescription for this icon.
     */
    val lambda1797269647: @Composable () -> Unit = { Icon(Icons.Default.Refresh, contentDescription = "刷新", tint = textSecondary, modifier = Modifier.size(22.dp)) }
    val lambda366285934: @Composable RowScope.() -> Unit = { Text("取消", color = textSecondary) }
    /**
     * statusError sets the destructive confirm label apart from the textSecondary dismiss labels.
     */
    val lambda652394699: @Composable RowScope.() -> Unit = { Text("确认取消", color = statusError, fontWeight = FontWeight.Bold) }
    val lambda1869828231: @Composable RowScope.() -> Unit = { Text("取消", color = textSecondary, fontSize = 14.sp) }
    val lambda1539932614: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回媒体中心", tint = goldPrimary, modifier = Modifier.size(24.dp)) }
    val lambda501641428: @Composable RowScope.() -> Unit = { Text("确认清空", color = statusError, fontWeight = FontWeight.Bold) }
    val lambda202144759: @Composable RowScope.() -> Unit = { Text("再想想", color = textSecondary) }
    val lambda98442771: @Composable () -> Unit = { Text("清空收藏", fontWeight = FontWeight.Bold) }
    val lambda502902876: @Composable () -> Unit = { Text("取消收藏", fontWeight = FontWeight.Bold) }
    val lambda532406452: @Composable () -> Unit = { Text("确认清空所有收藏吗？此操作不可撤销。") }
}
