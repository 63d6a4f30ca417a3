/*
 * Moves the particle up by floatTravelPx over 1600 ms, aiming at a negative offset because screen
 * y grows downward.
 */
package com.example.ui.screens.game

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

internal suspend fun floatParticleUp(offsetY: Animatable<Float, AnimationVector1D>, floatTravelPx: Float) {
    offsetY.animateTo(-floatTravelPx, tween(durationMillis = 1600, easing = FastOutSlowInEasing))
}
