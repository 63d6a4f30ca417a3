package com.example.ui.screens.media.viewers

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private class MediaVideoPlayerOverlayPointerHandler(
    private val exoPlayer: ExoPlayer,
    private val coroutineScope: CoroutineScope,
    private val currentPosition: MutableLongState,
    private val showRewindTip: MutableState<Boolean>,
    private val duration: MutableLongState,
    private val showForwardTip: MutableState<Boolean>,
    private val boostMode: MutableState<BoostMode>,
    private val showControls: MutableState<Boolean>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Shared by onPress and onTap. onTap still fires after releasing a long hold, so this flag
        // keeps a boost hold from also toggling the controls.
        var longPressConsumed = false
        detectTapGestures(
            onDoubleTap = { offset ->
                if (offset.x < size.width / 2) {
                    // Clamped at 0, so a rewind from 4,000 ms lands on 0 instead of -6,000.
                    exoPlayer.seekTo((exoPlayer.currentPosition - 10_000L).coerceAtLeast(0L))
                    // Copies the position into UI state right after seeking, so the shown time
                    // follows the jump at once.
                    currentPosition.longValue = exoPlayer.currentPosition.coerceAtLeast(0L)
                    showRewindTip.value = true
                    coroutineScope.launch {
                        delay(700)
                        showRewindTip.value = false
                    }
                } else {
                    // With a known duration the jump stops at the end. When the duration is 0
                    // (unknown), the jump is not clamped.
                    exoPlayer.seekTo(
                        if (duration.longValue > 0L) {
                            (exoPlayer.currentPosition + 10_000L).coerceAtMost(duration.longValue)
                        } else {
                            exoPlayer.currentPosition + 10_000L
                        }
                    )
                    currentPosition.longValue = exoPlayer.currentPosition.coerceAtLeast(0L)
                    showForwardTip.value = true
                    coroutineScope.launch {
                        delay(700)
                        showForwardTip.value = false
                    }
                }
            },
            onPress = { offset ->
                longPressConsumed = false
                val isLeft = offset.x < size.width / 2
                // Holding for 400 ms switches to boost mode until the press is released
                val job = coroutineScope.launch {
                    delay(400)
                    // Set before the mode switch, so on release NONE is restored and onTap skips
                    // the toggle.
                    longPressConsumed = true
                    boostMode.value = if (isLeft) BoostMode.REWIND else BoostMode.FORWARD
                }
                tryAwaitRelease()
                job.cancel()
                if (longPressConsumed) {
                    boostMode.value = BoostMode.NONE
                }
            },
            onTap = {
                if (!longPressConsumed) {
                    showControls.value = !showControls.value
                }
            }
        )
    }
}
