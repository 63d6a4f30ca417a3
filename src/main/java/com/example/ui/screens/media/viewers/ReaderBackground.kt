package com.example.ui.screens.media.viewers

import androidx.compose.ui.graphics.Color

/**
 * Only DARK sets isDark, letting callers pick contrasting text.
 */
private enum class ReaderBackground(val color: Color, val label: String, val isDark: Boolean) {
    WHITE(Color(0xFFFFFFFF), "白色", false),
    SEPIA(Color(0xFFF5EFE0), "米黄", false),
    GREEN(Color(0xFFCCE8CF), "浅绿", false),
    DARK(Color(0xFF141419), "黑色", true)
}
