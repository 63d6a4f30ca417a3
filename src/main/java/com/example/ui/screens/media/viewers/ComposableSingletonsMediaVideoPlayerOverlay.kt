package com.example.ui.screens.media.viewers

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.FastForward
import androidx.compose.material.icons.filled.FastRewind
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Shared, capture-free composable content used by the video player overlay.
object `ComposableSingletons$MediaVideoPlayerOverlayKt` {

    /**
     * The forward seek tip passes true as its third argument, where the rewind tip keeps the
     * default.
     */
    internal val `lambda$_246003503`: @Composable AnimatedVisibilityScope.() -> Unit = {
        SeekTipChip(Icons.Default.FastForward, "+10s", true)
    }

    /**
     * Same close icon as the text reader overlay: 20dp, white.
     */
    internal val `lambda$718907020`: @Composable () -> Unit = {
        Icon(Icons.Default.Close, "关闭", Modifier.size(20.dp), tint = Color.White)
    }

    /**
     * Seek buttons are drawn at 80% alpha, dimmer than the fully white close icon.
     */
    internal val `lambda$308970270`: @Composable () -> Unit = {
        Icon(Icons.Default.FastForward, "快进10秒", Modifier.size(20.dp), tint = Color.White.copy(alpha = 0.8f))
    }

    internal val `lambda$_1137054219`: @Composable () -> Unit = {
        Icon(Icons.Default.FastRewind, "快退10秒", Modifier.size(20.dp), tint = Color.White.copy(alpha = 0.8f))
    }

    /**
     * The rewind tip leaves SeekTipChip's third parameter at its default.
     */
    internal val `lambda$1187688808`: @Composable AnimatedVisibilityScope.() -> Unit = {
        SeekTipChip(Icons.Default.FastRewind, "-10s")
    }
}
