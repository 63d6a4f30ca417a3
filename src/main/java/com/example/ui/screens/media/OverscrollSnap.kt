package com.example.ui.screens.media

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

private suspend fun overscrollSnap(
    overscrollOffset: Animatable<Float, AnimationVector1D>,
    delta: Float,
    maxPullUpPx: Float
) {
    // Caps only the upper bound. With value 40, delta 30 and max 60, the result is 60. Negative
    // results pass through.
    val snappedValue = (overscrollOffset.value + delta).coerceAtMost(maxPullUpPx)
    overscrollOffset.snapTo(snappedValue)
}
