package com.example.ui.screens.media

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.ui.theme.accentDownload
import com.example.ui.theme.goldPrimary
import com.example.ui.theme.statusError
import com.example.ui.theme.statusWarning
import com.example.ui.theme.textSecondary

// Shared composable lambdas used by the downloads screen.
internal object `ComposableSingletons$DownloadsScreenKt` {
    /**
     * None of these lambdas captures a value, so one instance held here is reused on every
     * recomposition instead of being rebuilt per call.
     */
    val `lambda$416091818`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "\u8fd4\u56de\u5a92\u4f53\u4e2d\u5fc3",
            modifier = Modifier.size(24.dp),
            tint = goldPrimary
        )
    }

    val `lambda$1010994913`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Refresh,
            contentDescription = "\u5237\u65b0",
            modifier = Modifier.size(22.dp),
            tint = textSecondary
        )
    }

    /**
     * The two 20dp icons below share a size so they line up as a set. The 24dp back icon and 22dp
     * refresh icon are sized on their own.
     */
    val `lambda$910051560`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Pause,
            contentDescription = "\u6682\u505c",
            modifier = Modifier.size(20.dp),
            tint = statusWarning
        )
    }

    val `lambda$2018735327`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.PlayArrow,
            contentDescription = "\u7ee7\u7eed",
            modifier = Modifier.size(20.dp),
            tint = accentDownload
        )
    }

    /**
     * The tint keeps the error colour at 85% alpha, so this icon reads slightly softer than text
     * drawn in full statusError.
     */
    val `lambda$1849826912`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Delete,
            contentDescription = "\u5220\u9664\u4efb\u52a1",
            modifier = Modifier.size(20.dp),
            tint = statusError.copy(alpha = 0.85f)
        )
    }

    /**
     * The RowScope receiver lets this lambda fill any slot typed as RowScope content. The two
     * RowScope lambdas below follow the same rule.
     */
    val `lambda$343766859`: @Composable RowScope.() -> Unit = {
        Text("\u5173\u95ed", color = textSecondary)
    }

    val `lambda$2120930962`: @Composable () -> Unit = {
        Text("\u672c\u5730\u5b58\u50a8\u8def\u5f84", fontWeight = FontWeight.Bold)
    }

    val `lambda$_1922796055`: @Composable RowScope.() -> Unit = {
        Text("\u786e\u8ba4\u5220\u9664", color = statusError, fontWeight = FontWeight.Bold)
    }

    val `lambda$_1274203285`: @Composable RowScope.() -> Unit = {
        Text("\u53d6\u6d88", color = textSecondary)
    }
}
