package com.example.ui.screens.speedtest

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.ui.theme.textPrimary

/**
 * Held in an object so every caller shares one lambda instance; the icon takes no parameters, so
 * nothing needs capturing.
 */
internal object ComposableSingletonsSpeedTestScreenKt {
    internal val lambda1184662200: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "返回",
            modifier = Modifier.size(24.dp),
            tint = textPrimary
        )
    }
}
