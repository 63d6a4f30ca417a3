/*
 * Springs the picker's scale to 1 with damping 0.5, so it overshoots before settling, and suspends
 * until done.
 */
package com.example.ui.screens.game

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

internal suspend fun bounceSoundPickerScale(popScale: Animatable<Float, AnimationVector1D>) {
    popScale.animateTo(
        targetValue = 1.0f,
        animationSpec = spring(dampingRatio = 0.5f),
    )
}
