/*
 * Copies ExoPlayer callbacks into Compose state holders that the owning viewer reads: buffering
 * and playing flags, duration, which item has shown frames, the video's pixel size, and an error
 * message with an auth flag. The listener keeps no state of its own. Each callback writes straight
 * into the shared MutableState objects passed in by its owner.
 */
package com.example.ui.screens.media.viewers

import android.util.Log

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlayer

import com.example.data.MediaFileItem

class VideoPlayerListener(
    private val exoPlayer: ExoPlayer,
    private val isBuffering: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val duration: MutableLongState,
    private val activeVideoItem: MediaFileItem,
    private val isPlaying: MutableState<Boolean>,
    private val renderedVideoId: MutableState<String?>,
    private val videoWidth: MutableIntState,
    private val videoHeight: MutableIntState,
    private val videoItem: MediaFileItem,
    private val isAuthError: MutableState<Boolean>
) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        Log.d("VideoDiag", "📣 onPlaybackStateChanged=$playbackState (BUFFERING=2 READY=3 ENDED=4)")
        // Any state other than BUFFERING clears the flag, including ENDED and IDLE.
        isBuffering.value = playbackState == Player.STATE_BUFFERING
        if (playbackState == Player.STATE_READY) {
            errorMessage.value = null
            // ExoPlayer reports an unknown duration as a negative constant, which is stored here
            // as 0.
            duration.longValue = exoPlayer.duration.coerceAtLeast(0L)
        }
    }

    override fun onIsPlayingChanged(playing: Boolean) {
        Log.d("VideoDiag", "📣 onIsPlayingChanged=$playing")
        isPlaying.value = playing
        // Pausing leaves renderedVideoId unchanged. Both this callback and onRenderedFirstFrame
        // set it.
        if (playing) renderedVideoId.value = activeVideoItem.id
    }

    override fun onRenderedFirstFrame() {
        Log.d("VideoDiag", "📣 onRenderedFirstFrame ✅")
        renderedVideoId.value = activeVideoItem.id
    }

    override fun onVideoSizeChanged(videoSize: VideoSize) {
        Log.d("VideoDiag", "📣 onVideoSizeChanged=${videoSize.width}x${videoSize.height}")
        // A 0x0 report keeps the last known dimensions.
        if (videoSize.width > 0 && videoSize.height > 0) {
            videoWidth.intValue = videoSize.width
            videoHeight.intValue = videoSize.height
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        isBuffering.value = false
        isPlaying.value = false
        // 401 / 404 需要特殊提示
        val cause = error.cause
        // The response code is null unless the cause is an InvalidResponseCodeException. In that
        // case the message text check below decides.
        val httpCode = (cause as? HttpDataSource.InvalidResponseCodeException)?.responseCode
        // The 401 check runs first, so a message containing both "401" and "404" shows the auth
        // text.
        val is401   = httpCode == 401 || error.message?.contains("401") == true
        val is404   = httpCode == 404 || error.message?.contains("404") == true
        isAuthError.value  = is401
        errorMessage.value = when {
            is401 -> "播放未授权或登录已过期，请先前往个人中心登录账号"
            is404 -> "该视频当前不可用（可能已删除或不在可见范围内）"
            else  -> "视频播放失败，请稍后重试"
        }
        Log.e("MediaVideoPlayerOverlay", "Playback error on ${videoItem.name}: ${error.message}", error)
    }
}
