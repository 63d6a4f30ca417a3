package com.example.ui.screens.nas

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.GoldLight
import com.example.ui.theme.StatusWarning
import com.example.ui.theme.TextMuted
import com.example.ui.theme.TextPrimary
import com.example.ui.theme.TextSecondary

/**
 * NasFileUpdateScreen 中不捕获变量的 composable lambda 的单例缓存。
 */
object `ComposableSingletons$NasFileUpdateScreenKt` {

    /**
     * Each lambda here captures no state, so one shared instance serves every call site and
     * recomposition. Anything that needs screen state must stay out of this object.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "返回",
            tint = TextPrimary
        )
    }

    internal val refreshIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Refresh,
            contentDescription = "重新载入缓存",
            tint = GoldLight
        )
    }

    internal val titleRowFolder: @Composable () -> Unit = {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // The description is null because the Text beside it already names the row, so the
            // icon is decorative for accessibility.
            Icon(
                imageVector = Icons.Default.FolderOpen,
                contentDescription = null,
                tint = GoldLight,
                modifier = Modifier.size(22.dp)
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text("选择读取目录", color = TextPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
    }

    /**
     * The RowScope receiver lets this be passed to a row-scoped content slot, such as a Material3
     * button's content.
     */
    internal val parentText: @Composable RowScope.() -> Unit = {
        Text("上一级", color = TextMuted)
    }

    internal val closeText: @Composable RowScope.() -> Unit = {
        Text("关闭", color = TextMuted)
    }

    internal val titleRowWarning: @Composable () -> Unit = {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Decorative like the folder icon. The adjacent title text carries the meaning.
            Icon(
                imageVector = Icons.Default.Warning,
                contentDescription = null,
                tint = StatusWarning,
                modifier = Modifier.size(24.dp)
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text("更新文件索引", color = TextPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
    }

    /**
     * This wording tells the user what confirming will do, so it must match what the update
     * actually does.
     */
    internal val descriptionText: @Composable () -> Unit = {
        Text(
            "更新将扫描 NAS 全盘并重建索引，耗时可能较长。更新期间其他用户无法浏览媒体列表（正在播放不受影响），本页会显示实时进度。确认继续更新吗？",
            color = TextSecondary,
            fontSize = 14.sp,
            lineHeight = 20.sp
        )
    }

    internal val confirmText: @Composable RowScope.() -> Unit = {
        Text("确认更新", color = GoldLight, fontWeight = FontWeight.Bold)
    }

    internal val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text("取消", color = TextMuted)
    }

    /**
     * Same layout and warning styling as titleRowWarning, but with a different title.
     */
    internal val titleRowWarning2: @Composable () -> Unit = {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Icon(
                imageVector = Icons.Default.Warning,
                contentDescription = null,
                tint = StatusWarning,
                modifier = Modifier.size(24.dp)
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text("该目录在索引中未发现文件", color = TextPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
    }

    internal val stillSwitchText: @Composable RowScope.() -> Unit = {
        Text("仍要切换", color = GoldLight, fontWeight = FontWeight.Bold)
    }

    /**
     * Identical to cancelButtonText, but a separate value, so one can change without the other.
     */
    internal val cancelDialogText: @Composable RowScope.() -> Unit = {
        Text("取消", color = TextMuted)
    }
}
