package com.example.ui.screens.admin

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.unit.dp

internal class GraphicsLayerEffects(
    private val isDragging: Boolean,
    private val draggingOffsetY: MutableFloatState,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(eval: GraphicsLayerScope) {
        // 拖动卡片：拉起感（translationY + 轻微 scale + elevation）
        eval.translationY = if (isDragging) draggingOffsetY.floatValue else 0f
        // The dragged card grows by 4% on both axes.
        eval.scaleX = if (isDragging) 1.04f else 1f
        eval.scaleY = if (isDragging) 1.04f else 1f
        eval.shadowElevation = if (isDragging) 24f else 0f
        eval.shape = RoundedCornerShape(16.dp)
        // With clip off, the 24f shadow and the scaled card are not cut at the card edge; the
        // shape only outlines the shadow.
        eval.clip = false
    }
}
