package com.example.ui.screens.game

import androidx.compose.ui.graphics.Color

/**
 * 功德飞字粒子数据类
 * 敲击木鱼后飞出的带文字效果的粒子
 */
data class MeritParticle(
    val id: Long,
    val text: String,
    val color: Color,
    val offsetX: Float,        // 初始横坐标（相对偏移）
    val randomX: Float = 0f,   // 随机横向偏移
    val offsetY: Float = 0f    // Y排列偏移
)
