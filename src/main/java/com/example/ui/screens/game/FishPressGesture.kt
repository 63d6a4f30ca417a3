package com.example.ui.screens.game

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal suspend fun AwaitPointerEventScope.fishPressGesture(
    haptic: HapticFeedback,
    viewModel: GameViewModel,
    coroutineScope: CoroutineScope,
    scaleJobState: MutableState<Job?>,
    scaleAnim: Animatable<Float, AnimationVector1D>,
) {
    // requireUnconsumed = false lets a press start this gesture even when another handler has
    // already consumed the down event.
    awaitFirstDown(requireUnconsumed = false)
    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    animateFishScale(coroutineScope, scaleJobState, scaleAnim, 0.9f)
    // The tap counts on press, not on release, so a cancelled gesture still counts.
    viewModel.tapWoodenFish(0f)
    // The fish returns to full size on either release or cancellation.
    waitForUpOrCancellation()
    animateFishScale(coroutineScope, scaleJobState, scaleAnim, 1f)
}
