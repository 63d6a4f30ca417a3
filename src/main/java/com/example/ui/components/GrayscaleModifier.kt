/*
 * Draws a composable in grayscale, optionally tinted, when enabled is true, and returns the
 * modifier unchanged when it is false. Each draw builds a ColorMatrix, wraps it in a Paint, and
 * routes the content through an offscreen layer that uses that Paint.
 */
package com.example.ui.components

import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import android.graphics.Color as AndroidColor

/**
 * 当 [enabled] 时把内容改为灰度渲染，否则原样绘制。
 *
 * 如果传入 [tint]，在去色后再整体染一层该色。
 *
 * 实现：离屏 saveLayer，叠加 grayscale (+ 可选 tint) ColorMatrix，
 * 子内容渲染进该 layer 后整层落回父级（天然保留 alpha 合成）。
 */
fun Modifier.grayscaleIf(
    enabled: Boolean,
    tint: Color = Color.Unspecified
): Modifier = if (!enabled) this else this.drawWithContent {
    // Saturation 0 reduces RGB to luminance. The tint matrix is post-concatenated, so it acts on
    // that gray result.
    val matrix = ColorMatrix().apply {
        setSaturation(0f)
        if (tint != Color.Unspecified) {
            val c = tint.toArgb()
            val r = AndroidColor.red(c) / 255f
            val g = AndroidColor.green(c) / 255f
            val b = AndroidColor.blue(c) / 255f
            // 染色：保留 60% 去色亮度，再叠加 40% 的目标色
            val strength = 0.4f
            postConcat(
                ColorMatrix(
                    floatArrayOf(
                        0.6f, 0f, 0f, 0f, r * strength * 255f,
                        0f, 0.6f, 0f, 0f, g * strength * 255f,
                        0f, 0f, 0.6f, 0f, b * strength * 255f,
                        0f, 0f, 0f, 1f, 0f
                    )
                )
            )
        }
    }
    val paint = Paint().apply { colorFilter = ColorMatrixColorFilter(matrix) }
    // With null bounds the layer covers the whole canvas, and the filter is applied once to the
    // composited content when the layer is restored.
    val restoreCount = drawContext.canvas.nativeCanvas
        .saveLayer(null, paint)
    drawContent()
    drawContext.canvas.nativeCanvas.restoreToCount(restoreCount)
}
