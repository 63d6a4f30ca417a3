/*
 * Runs one touch gesture from the first press until all pointers lift, folding pinch zoom into the
 * shared scale state and, only while zoomed past 1x, rotation and pan into rotationZ and offset.
 */
package com.example.ui.screens.media.viewers

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateRotation
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

// Handles multi-touch zoom; rotation and pan only apply while zoomed in
suspend fun AwaitPointerEventScope.handleZoomAndPan(
    scale: MutableFloatState,
    rotationZ: MutableFloatState,
    offset: MutableState<Offset>
) {
    // Starting with requireUnconsumed = false lets the loop begin even if another detector already
    // consumed the down.
    awaitFirstDown(requireUnconsumed = false)
    do {
        val event = awaitPointerEvent()
        // Single-finger events are left unconsumed so taps and drags still reach other handlers.
        if (event.changes.size >= 2) {
            val zoom = event.calculateZoom()
            val rotation = event.calculateRotation()
            val pan = event.calculatePan()
            // Example: scale 4 with zoom 1.5 gives 6, clamped to 5, and pinching below 1 clamps to
            // 1.
            scale.floatValue = (scale.floatValue * zoom).coerceIn(1f, 5f)
            if (scale.floatValue > 1f) {
                rotationZ.floatValue = rotationZ.floatValue + rotation
                offset.value = offset.value + pan
            } else {
                // At 1x, rotation and pan are reset so an unzoomed view is never left tilted or
                // shifted.
                rotationZ.floatValue = 0f
                offset.value = Offset.Zero
            }
            // Consuming the pinch stops other pointer handlers from also reacting to it.
            event.changes.forEach { it.consume() }
        }
    } while (event.changes.any { it.pressed })
}
