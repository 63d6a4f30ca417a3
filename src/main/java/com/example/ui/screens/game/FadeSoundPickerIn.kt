/*
 * Fades the picker's alpha linearly to 1 over 140 ms from whatever value it currently holds,
 * suspending until finished.
 */
package com.example.ui.screens.game

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween

internal suspend fun fadeSoundPickerIn(popAlpha: Animatable<Float, AnimationVector1D>) {
    popAlpha.animateTo(
        targetValue = 1f,
        animationSpec = tween(140, easing = LinearEasing),
    )
}
