package com.example.ui.screens.main

import androidx.compose.runtime.MutableIntState
import androidx.media3.common.Player
import androidx.media3.common.VideoSize

private class VideoSizeListener(
    private val videoDisplayWidth: MutableIntState,
    private val videoDisplayHeight: MutableIntState
) : Player.Listener {
    override fun onVideoSizeChanged(videoSize: VideoSize) {
        // Skips zero sizes such as VideoSize.UNKNOWN, so the last real dimensions stay in place.
        if (videoSize.width > 0 && videoSize.height > 0) {
            videoDisplayWidth.intValue = videoSize.width
            videoDisplayHeight.intValue = videoSize.height
        }
    }
}
