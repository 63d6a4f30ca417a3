package com.example.ui.screens.main

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

private class PlayerListenerDisposable(
    private val activePlayer: ExoPlayer,
    private val sizeListener: VideoSizeListener
) : DisposableEffectResult {
    /**
     * Detaches the size listener so the player stops writing into this state.
     */
    override fun dispose() {
        activePlayer.removeListener(sizeListener)
    }
}
