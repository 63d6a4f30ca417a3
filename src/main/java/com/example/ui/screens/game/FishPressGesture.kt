/*
 * Drives one press of the fish. On touch-down it vibrates, shrinks the fish to 0.9 and reports a
 * tap. When the pointer lifts or the gesture is cancelled, it restores scale 1. Both scale changes
 * go through animateFishScale, whose shared Job slot lets each new animation replace the running
 * one.
 */
package com.example.ui.screens.game

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal suspend fun AwaitPointerEventScope.fishPressGesture(
    haptic: HapticFeedback,
    viewModel: GameViewModel,
    coroutineScope: CoroutineScope,
    scaleJobState: MutableState<Job?>,
    scaleAnim: Animatable<Float, AnimationVector1D>,
) {
    // requireUnconsumed = false lets the press register even after another handler consumed the
    // down.
    awaitFirstDown(requireUnconsumed = false)
    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    animateFishScale(coroutineScope, scaleJobState, scaleAnim, 0.9f)
    viewModel.tapWoodenFish(0f)
    waitForUpOrCancellation()
    animateFishScale(coroutineScope, scaleJobState, scaleAnim, 1f)
}

// 取消上一次弹跳动画后缩放到目标值
internal fun animateFishScale(
    coroutineScope: CoroutineScope,
    scaleJobState: MutableState<Job?>,
    scaleAnim: Animatable<Float, AnimationVector1D>,
    target: Float,
) {
    // Cancelling first keeps two tweens from fighting over scaleAnim. An empty slot is skipped.
    scaleJobState.value?.cancel()
    scaleJobState.value = coroutineScope.launch {
        scaleAnim.animateTo(target, tween(durationMillis = 100, easing = LinearEasing))
    }
}
