package com.example.ui.screens.media.viewers

import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.first

/**
 * 等待 ScrollState 内容高度就绪后读取真实 maxValue。
 */
suspend fun awaitScrollMax(scrollState: androidx.compose.foundation.ScrollState): Int =
    snapshotFlow { scrollState.maxValue }.first { it != Int.MAX_VALUE }
