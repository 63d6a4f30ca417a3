package com.example.ui.screens.media.viewers

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableLongState
import androidx.media3.exoplayer.ExoPlayer

import com.example.data.HistoryRepository
import com.example.data.MediaFileItem

class PlayerDisposable(
    private val exoPlayer: ExoPlayer,
    private val listener: VideoPlayerListener,
    private val historyRepository: HistoryRepository,
    private val activeVideoItem: MediaFileItem,
    private val pendingWatchMs: MutableLongState
) : DisposableEffectResult {
    override fun dispose() {
        // Progress is flushed before stop and release, while the player can still be read.
        flushWatchProgress(historyRepository, activeVideoItem, exoPlayer, pendingWatchMs)
        exoPlayer.removeListener(listener)
        // The listener goes first so the stop does not write state.
        exoPlayer.stop()
        exoPlayer.clearMediaItems()
        exoPlayer.release()
    }
}
