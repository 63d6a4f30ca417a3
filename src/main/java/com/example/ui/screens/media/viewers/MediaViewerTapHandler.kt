/*
 * Handles taps on the media viewer: a single tap flips the controls' visibility, and a double tap
 * switches between the unzoomed view and a fixed zoom. It writes the same scale, rotation and
 * offset states that handleZoomAndPan updates.
 */
package com.example.ui.screens.media.viewers

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

class MediaViewerTapHandler(
    private val scale: MutableFloatState,
    private val rotationZ: MutableFloatState,
    private val offset: MutableState<Offset>,
    private val showControls: MutableState<Boolean>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(
            // Double tap resets a zoomed view, otherwise zooms in
            onDoubleTap = {
                if (scale.floatValue > 1f) {
                    // Resetting rotation and offset with scale also clears any pinch tilt and pan.
                    scale.floatValue = 1f
                    rotationZ.floatValue = 0f
                    offset.value = Offset.Zero
                } else {
                    // 2.5 lies inside the pinch clamp of 1 to 5, so later pinches continue from
                    // it.
                    scale.floatValue = 2.5f
                }
            },
            onTap = { showControls.value = !showControls.value }
        )
    }
}
