package com.example.ui.screens.game

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import kotlinx.coroutines.delay

internal suspend fun fadeParticleOut(alpha: Animatable<Float, AnimationVector1D>, onAnimationEnd: () -> Unit) {
    // Stay visible for 900ms, then fade out over the remaining travel time.
    delay(900)
    // 900ms delay plus 700ms fade is 1600ms, ending with the float.
    alpha.animateTo(0f, tween(durationMillis = 700, easing = LinearEasing))
    // If the coroutine is cancelled mid-fade, animateTo throws and this callback never runs.
    onAnimationEnd()
}
