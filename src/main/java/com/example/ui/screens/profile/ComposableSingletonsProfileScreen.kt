package com.example.ui.screens.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.example.ui.theme.goldPrimary
import com.example.ui.theme.statusError
import com.example.ui.theme.textMuted
import com.example.ui.theme.textPrimary
import com.example.ui.theme.textSecondary

/**
 * INTERNAL compiler implementation detail.
 *
 * Represents the group of all composable singletons present in the [ProfileScreen] file.
 */
public object `ComposableSingletons$ProfileScreenKt` {
    /**
     * No-argument lambdas here fit plain composable content slots; the RowScope ones fit a
     * Material 3 button's content slot.
     */
    internal val `lambda$_291681434`: @Composable () -> Unit = @Composable {
        Icon(
            imageVector =
                Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "返回",
            tint = textPrimary,
        )
    }

    internal val `lambda$417425060`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "保存", color = goldPrimary, fontWeight = FontWeight.Bold)
    }

    /**
     * Destructive labels (this one, 确认退出 and 确定清理) use statusError, while the other confirm labels
     * use goldPrimary.
     */
    internal val `lambda$_461528381`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "关闭应用锁", color = statusError)
    }

    internal val `lambda$1663686206`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "取消", color = textMuted)
    }

    /**
     * Each cancel label is a separate instance with identical content, so editing one leaves the
     * others unchanged.
     */
    internal val `lambda$_1312663588`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "取消", color = textMuted)
    }

    internal val `lambda$_1700608652`: @Composable () -> Unit = @Composable {
        Text(
            text = "返回敲木鱼",
            color = textPrimary,
            fontWeight = FontWeight.Bold,
        )
    }

    internal val `lambda$395226899`: @Composable () -> Unit = @Composable {
        // A 20 sp line height over 14 sp text leaves 6 sp beyond the font size on each line of
        // this multi-line hint.
        Text(
            text = "返回敲木鱼页面后，可点击左上角的小木鱼直接进入媒体中心；如果设置了应用锁，则需要输入应用锁密码才可以进入媒体中心。",
            color = textSecondary,
            fontSize = 14.sp,
            lineHeight = 20.sp,
        )
    }

    internal val `lambda$1537375899`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "返回敲木鱼", color = goldPrimary, fontWeight = FontWeight.Bold)
    }

    internal val `lambda$898461621`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "取消", color = textMuted)
    }

    internal val `lambda$1912751518`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "设置应用锁", color = goldPrimary)
    }

    internal val `lambda$247121781`: @Composable () -> Unit = @Composable {
        Text(
            text = "退出登录确认",
            color = textPrimary,
            fontWeight = FontWeight.Bold,
        )
    }

    internal val `lambda$_1952009964`: @Composable () -> Unit = @Composable {
        // No lineHeight is set, so this message takes the line height of the surrounding text
        // style.
        Text(
            text = "确认退出当前账号？退出后将清除本地登录凭证并回到木鱼页面。",
            color = textSecondary,
            fontSize = 14.sp,
        )
    }

    internal val `lambda$_809860964`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "确认退出", color = statusError, fontWeight = FontWeight.Bold)
    }

    internal val `lambda$_913157158`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "取消", color = textMuted)
    }

    internal val `lambda$_152384649`: @Composable () -> Unit = @Composable {
        Text(
            text = "确定要清理缩略图吗？",
            color = textPrimary,
            fontWeight = FontWeight.Bold,
        )
    }

    internal val `lambda$1943450902`: @Composable () -> Unit = @Composable {
        // Same 14 sp size and 20 sp line height as the app lock hint, so both long warnings wrap
        // with equal spacing.
        Text(
            text = "这将导致所有网格重新生成缩略图。弱网环境下浏览会明显变慢并消耗流量，且需要一定时间才能补齐。确定继续吗？",
            color = textSecondary,
            fontSize = 14.sp,
            lineHeight = 20.sp,
        )
    }

    internal val `lambda$_1209367394`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "确定清理", color = statusError, fontWeight = FontWeight.Bold)
    }
}
