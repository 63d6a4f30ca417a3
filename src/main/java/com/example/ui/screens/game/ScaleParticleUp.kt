/*
 * Springs the particle's scale to 1.25 with damping 0.5, overshooting before it settles.
 */
package com.example.ui.screens.game

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

internal suspend fun scaleParticleUp(scale: Animatable<Float, AnimationVector1D>) {
    scale.animateTo(1.25f, spring(dampingRatio = 0.5f))
}
