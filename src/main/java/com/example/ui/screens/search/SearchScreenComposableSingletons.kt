package com.example.ui.screens.search

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.ui.theme.GoldPrimary
import com.example.ui.theme.TextMuted
import com.example.ui.theme.TextPrimary

// 返回箭头图标
internal val backArrowIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "返回",
        modifier = Modifier.size(24.dp),
        tint = TextPrimary
    )
}

// 清空输入图标
internal val clearInputIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = "清空输入",
        modifier = Modifier.size(16.dp),
        tint = TextMuted
    )
}

// 列表中的加载指示器
internal val loadingItem: @Composable LazyItemScope.() -> Unit = {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 12.dp),
        contentAlignment = Alignment.Center
    ) {
        // A fixed 22dp spinner with a 2dp stroke sits inside a full-width row padded 12dp above
        // and below, so the row is 22 + 2×12 = 46dp tall. The lambda is a LazyItemScope extension
        // so it can be handed straight to a lazy list item as its content.
        CircularProgressIndicator(
            modifier = Modifier.size(22.dp),
            color = GoldPrimary,
            strokeWidth = 2.dp
        )
    }
}

// 清空全部图标
internal val clearAllIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Clear,
        contentDescription = "清空全部",
        modifier = Modifier.size(18.dp),
        tint = TextMuted
    )
}

// 删除单条图标
internal val deleteItemIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.DeleteOutline,
        contentDescription = "删除该条",
        modifier = Modifier.size(18.dp),
        tint = TextMuted
    )
}
