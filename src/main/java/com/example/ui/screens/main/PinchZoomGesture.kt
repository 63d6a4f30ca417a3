/*
 * Detects pinch gestures inside a pointer-input block. After the first touch it multiplies each
 * multi-finger event's zoom factor into the caller's shared holder. It fires the pinch-out
 * callback at 1.20 or above and the pinch-in callback at 0.85 or below, but only while the active
 * flag is set. The product then restarts at 1, and the function returns once no pointer is
 * pressed.
 */
package com.example.ui.screens.main

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlin.jvm.internal.Ref

/**
 * Tracks a multi-finger gesture and reports a pinch out or pinch in once the
 * accumulated zoom crosses a threshold.
 */
suspend fun AwaitPointerEventScope.awaitPinchZoom(
    accumulatedZoom: Ref.FloatRef,
    isCurrentActive: Boolean,
    onPinchOut: () -> Unit,
    onPinchIn: () -> Unit
) {
    awaitFirstDown(requireUnconsumed = false)
    // Each gesture starts from a neutral product, so leftover zoom from an earlier gesture cannot
    // trigger a callback.
    accumulatedZoom.element = 1f
    while (true) {
        val event = awaitPointerEvent()
        val anyPressed = event.changes.any { it.pressed }
        val pressedCount = event.changes.count { it.pressed }
        if (pressedCount >= 2) {
            val zoomChange = event.calculateZoom()
            // Two events of 1.1 each give 1.21, which crosses the pinch-out threshold.
            accumulatedZoom.element *= zoomChange
            if (accumulatedZoom.element >= 1.20f) { // Pinch out threshold
                if (isCurrentActive) {
                    onPinchOut()
                }
                // Resetting means one long pinch can fire the same callback several times.
                accumulatedZoom.element = 1f
            } else if (accumulatedZoom.element <= 0.85f) { // Pinch in threshold
                if (isCurrentActive) {
                    onPinchIn()
                }
                accumulatedZoom.element = 1f
            }
            // Only multi-finger events are consumed, leaving single-finger input to other
            // handlers.
            event.changes.forEach { if (it.pressed) it.consume() }
        }
        if (!anyPressed) break
    }
}
