package com.example.ui.screens.media.viewers

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.example.ui.theme.goldLight
import com.example.ui.theme.textMuted

// Shared, capture-free composable content used by the text reader overlay.
object `ComposableSingletons$MediaTextReaderOverlayKt` {

    // Content of the "retry" button.
    internal val `lambda$1063611516`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Refresh, null, tint = goldLight)
        Spacer(Modifier.width(6.dp))
        Text("重试", color = goldLight)
    }

    /**
     * Close icon with no text beside it, so its "关闭" content description is what gives it an
     * accessible label. It is 20dp and white.
     */
    internal val `lambda$483653521`: @Composable () -> Unit = {
        Icon(Icons.Default.Close, "关闭", Modifier.size(20.dp), tint = Color.White)
    }

    /**
     * The clear-all label uses the same color value as the bookmark delete icon below.
     */
    internal val `lambda$2057893774`: @Composable RowScope.() -> Unit = {
        Text("清空全部", color = Color(0xFFEF4444))
    }

    /**
     * Close action label in the theme's muted text color.
     */
    internal val `lambda$729827829`: @Composable RowScope.() -> Unit = {
        Text("关闭", color = textMuted)
    }

    /**
     * Bookmark delete icon, 18dp, two smaller than the close icon. It carries its own description
     * because it has no text.
     */
    internal val `lambda$286267051`: @Composable () -> Unit = {
        Icon(Icons.Default.Delete, "删除该书签", Modifier.size(18.dp), tint = Color(0xFFEF4444))
    }
}
