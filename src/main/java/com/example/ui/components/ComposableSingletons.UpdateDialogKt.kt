package com.example.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.data.update.UpdateManager
import com.example.ui.theme.goldPrimary
import com.example.ui.theme.textMuted
import com.example.ui.theme.textSecondary

/**
 * 在线升级弹窗
 */

internal val fetchingVersionContent: @Composable ColumnScope.() -> Unit = {
    Row(verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            color = goldPrimary,
            strokeWidth = 2.dp
        )
        Spacer(Modifier.width(12.dp))
        Text("正在获取最新版本信息，请稍候", color = textSecondary, fontSize = 13.sp)
    }
}

/**
 * A spinner row plus a note. This content has no buttons, so the user cannot act while
 * verification runs.
 */
internal val verifyingDownloadContent: @Composable ColumnScope.() -> Unit = {
    Row(verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            color = goldPrimary,
            strokeWidth = 2.dp
        )
        Spacer(Modifier.width(12.dp))
        Text("下载完成，正在校验文件完整性…", color = textSecondary, fontSize = 13.sp)
    }
    Spacer(Modifier.height(10.dp))
    Text(
        "校验通过后将自动弹出系统安装界面。",
        color = textMuted,
        fontSize = 12.sp,
        lineHeight = 18.sp
    )
}

/**
 * Top alignment keeps the two buttons level at their top edge if one wraps to a taller height.
 */
internal val readyToInstallContent: @Composable ColumnScope.() -> Unit = {
    Text(
        "更新包已下载完成，是否立即安装？",
        color = textSecondary,
        fontSize = 13.sp,
        lineHeight = 20.sp
    )
    Spacer(Modifier.height(18.dp))
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        // weight(1f) on both buttons splits the row width evenly after the 12.dp gap. Weight is
        // only available inside the Row's scope.
        SkeuomorphicButton(
            text = "稍后",
            onClick = { UpdateManager.dismiss() },
            primary = false,
            modifier = Modifier.weight(1f),
            testTag = "btn_install_later"
        )
        SkeuomorphicButton(
            text = "立即安装",
            onClick = { UpdateManager.installNow() },
            primary = true,
            modifier = Modifier.weight(1f),
            testTag = "btn_install_now"
        )
    }
}

internal val needInstallPermissionContent: @Composable ColumnScope.() -> Unit = {
    Text(
        "需要授权「安装应用」权限才能完成更新。请在系统设置中允许「小木鱼」安装应用，返回后即可继续安装。",
        color = textSecondary,
        fontSize = 13.sp,
        lineHeight = 20.sp
    )
    Spacer(Modifier.height(18.dp))
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Same label and dismiss action as the install prompt, but with its own test tag so tests
        // can tell which dialog state is on screen.
        SkeuomorphicButton(
            text = "稍后",
            onClick = { UpdateManager.dismiss() },
            primary = false,
            modifier = Modifier.weight(1f),
            testTag = "btn_permission_later"
        )
        // Opens the system setting for installing apps. The text above asks the user to come back
        // afterwards.
        SkeuomorphicButton(
            text = "去授权",
            onClick = { UpdateManager.openInstallPermissionSettings() },
            primary = true,
            modifier = Modifier.weight(1f),
            testTag = "btn_permission_settings"
        )
    }
}
