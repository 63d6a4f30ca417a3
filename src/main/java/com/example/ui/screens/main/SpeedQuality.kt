package com.example.ui.screens.main

import androidx.compose.ui.graphics.Color

/**
 * File-private, so only code in this Kotlin file can use it.
 */
private data class SpeedQuality(val color: Color, val bars: Int, val label: String)
