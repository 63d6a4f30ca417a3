package com.example.ui.screens.main

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.example.player.VideoPlayerManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private class VideoPageTapHandler(
    private val isCurrentActive: Boolean,
    private val playerManager: VideoPlayerManager,
    private val coroutineScope: CoroutineScope,
    private val showRewindTip: MutableState<Boolean>,
    private val showForwardTip: MutableState<Boolean>,
    private val boostMode: MutableState<BoostMode>,
    private val onSingleTap: () -> Unit
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        val scope = this
        var longPressConsumed = false

        scope.detectTapGestures(
            onDoubleTap = { offset ->
                if (isCurrentActive) {
                    // Left half rewinds and right half fast-forwards, each by 10000 ms.
                    val isLeft = offset.x < scope.size.width / 2
                    if (isLeft) {
                        playerManager.seekBack(10000)
                        showRewindTip.value = true
                        // Each double tap starts its own 700 ms timer, so an earlier timer can
                        // hide a newer tip early.
                        coroutineScope.launch {
                            delay(700)
                            showRewindTip.value = false
                        }
                    } else {
                        playerManager.seekForward(10000)
                        showForwardTip.value = true
                        coroutineScope.launch {
                            delay(700)
                            showForwardTip.value = false
                        }
                    }
                }
            },
            onPress = { offset ->
                longPressConsumed = false
                val isLeft = offset.x < scope.size.width / 2
                // Start a 400ms timer for long press mode
                val boostJob = coroutineScope.launch {
                    delay(400)
                    // Set even on an inactive page, so the tap that ends the hold is still
                    // suppressed.
                    longPressConsumed = true
                    if (isCurrentActive) {
                        boostMode.value = if (isLeft) BoostMode.REWIND else BoostMode.FORWARD
                    }
                }

                tryAwaitRelease()
                boostJob.cancel()
                if (longPressConsumed) {
                    boostMode.value = BoostMode.NONE
                }
            },
            onTap = {
                if (isCurrentActive && !longPressConsumed) {
                    onSingleTap()
                }
            }
        )
    }
}
