/*
 * Keeps three ExoPlayer instances in fixed slots, all built by one factory method with the same
 * small-buffer load control, cached media source, looping and paused start. Callers reach a slot
 * through getPlayer, which builds a player on demand if the slot is empty. clearSlot and
 * stopAndClearAll stop a player and drop its media while keeping the instance for reuse;
 * releaseSlot and releaseAll free the instance and empty the slot. Only initializePlayers and
 * releaseAll are synchronized on the pool; the other methods read and write the slot fields
 * without locking.
 */
package com.example.player

import android.content.Context
import android.util.Log
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory

/**
 * ExoPlayer 三槽播放器池管理器
 * 维护固定的 3 个独立 ExoPlayer 实例 (prevPlayer, currentPlayer, nextPlayer)。
 */
class VideoPlayerPool(private val context: Context) {

    /**
     * The four buffer constants feed DefaultLoadControl.setBufferDurationsMs in its parameter
     * order (min, max, for playback, after rebuffer), so both start thresholds (300 and 800) stay
     * at or below the 1,500 ms minimum.
     */
    companion object {
        private const val TAG = "VideoPlayerPool"

        // 缓冲策略：使用较小的缓冲阈值，加快起播。
        private const val MIN_BUFFER_MS = 1_500            // 最小缓冲 1.5s，边播边下
        private const val MAX_BUFFER_MS = 8_000            // 最大缓冲 8s
        private const val BUFFER_FOR_PLAYBACK_MS = 300     // 初始起播仅需 300ms
        private const val BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS = 800 // 重缓冲后恢复播放的缓冲阈值 800ms
    }

    // 固定 3 槽播放器
    private var prevPlayer: ExoPlayer? = null
    /**
     * A slot is null until initializePlayers or getPlayer fills it, and goes back to null after
     * releaseSlot or releaseAll.
     */
    private var currentPlayer: ExoPlayer? = null
    private var nextPlayer: ExoPlayer? = null

    /**
     * 通用 ExoPlayer 实例创建工厂
     * 使用 CacheConfig.createCacheDataSourceFactory() 提供带缓存的数据源
     */
    private fun createExoPlayer(): ExoPlayer {
        // With time prioritised over size, loading keeps buffering toward the 1.5 s minimum even
        // if the byte target is already reached.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                MIN_BUFFER_MS,
                MAX_BUFFER_MS,
                BUFFER_FOR_PLAYBACK_MS,
                BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS
            )
            // 时间阈值优先于字节大小阈值
            .setPrioritizeTimeOverSizeThresholds(true)
            .build()

        // Extension renderers are off, so only built-in decoders are used; decoder fallback lets
        // the player try another decoder when the first fails to initialise.
        val renderersFactory = DefaultRenderersFactory(context.applicationContext)
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF)
            .setEnableDecoderFallback(true)

        // 使用 CacheConfig 提供的缓存数据源工厂
        val mediaSourceFactory = DefaultMediaSourceFactory(CacheConfig.createCacheDataSourceFactory(context.applicationContext))

        val audioAttributes = AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
            .build()

        // Passing true with the audio attributes makes each player handle audio focus itself, so
        // all three pool instances request focus independently when they play.
        return ExoPlayer.Builder(context.applicationContext)
            .setRenderersFactory(renderersFactory)
            .setLoadControl(loadControl)
            .setMediaSourceFactory(mediaSourceFactory)
            .setAudioAttributes(audioAttributes, true)
            .setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING)
            .build().apply {
                // REPEAT_MODE_ONE loops the current item forever, and playWhenReady false keeps a
                // newly built or preloaded slot silent until a caller starts it.
                repeatMode = Player.REPEAT_MODE_ONE
                playWhenReady = false
            }
    }

    /**
     * 初始化固定三槽播放器
     */
    @Synchronized
    fun initializePlayers() {
        // Only empty slots are filled, so repeated calls keep existing players instead of
        // replacing them.
        if (prevPlayer == null) prevPlayer = createExoPlayer()
        if (currentPlayer == null) currentPlayer = createExoPlayer()
        if (nextPlayer == null) nextPlayer = createExoPlayer()
        Log.d(TAG, "Triple player pool initialized")
    }

    /**
     * Each value maps to one of the three player fields; getPlayer, clearSlot and releaseSlot
     * switch on it.
     */
    enum class Slot {
        PREV,
        CURRENT,
        NEXT
    }

    /**
     * 获取对应槽位的播放器实例
     */
    fun getPlayer(slot: Slot): ExoPlayer {
        // For example, after releaseSlot(NEXT) a call to getPlayer(NEXT) builds and stores a new
        // player with no media items loaded.
        return when (slot) {
            Slot.PREV -> prevPlayer ?: createExoPlayer().also { prevPlayer = it }
            Slot.CURRENT -> currentPlayer ?: createExoPlayer().also { currentPlayer = it }
            Slot.NEXT -> nextPlayer ?: createExoPlayer().also { nextPlayer = it }
        }
    }

    /**
     * 暂停所有三槽
     */
    fun pauseAll() {
        // pause only clears playWhenReady, so media items and buffered data stay in place for a
        // later resume.
        prevPlayer?.pause()
        currentPlayer?.pause()
        nextPlayer?.pause()
    }

    /**
     * 静音所有三槽
     */
    fun muteAll() {
        // Muted players keep playing and decoding; unmuteAll sets every slot back to full volume
        // 1f rather than any earlier per-slot level.
        prevPlayer?.volume = 0f
        currentPlayer?.volume = 0f
        nextPlayer?.volume = 0f
    }

    /**
     * 取消静音所有三槽
     */
    fun unmuteAll() {
        prevPlayer?.volume = 1f
        currentPlayer?.volume = 1f
        nextPlayer?.volume = 1f
    }

    /**
     * 停止并清空所有三槽
     */
    fun stopAndClearAll() {
        // stop plus clearMediaItems leaves each instance alive and empty, unlike releaseSlot,
        // which discards it.
        prevPlayer?.let {
            it.stop()
            it.clearMediaItems()
        }
        currentPlayer?.let {
            it.stop()
            it.clearMediaItems()
        }
        nextPlayer?.let {
            it.stop()
            it.clearMediaItems()
        }
    }

    /**
     * 停止并清空对应槽位播放器
     */
    fun clearSlot(slot: Slot) {
        // Slots that are still null are skipped; no player is created here.
        when (slot) {
            Slot.PREV -> {
                prevPlayer?.let {
                    it.stop()
                    it.clearMediaItems()
                }
            }
            Slot.CURRENT -> {
                currentPlayer?.let {
                    it.stop()
                    it.clearMediaItems()
                }
            }
            Slot.NEXT -> {
                nextPlayer?.let {
                    it.stop()
                    it.clearMediaItems()
                }
            }
        }
    }

    /**
     * 释放对应槽位的播放器并置空实例
     */
    fun releaseSlot(slot: Slot) {
        // Once a slot is nulled, the next getPlayer for it builds a fresh instance with the
        // default configuration.
        when (slot) {
            Slot.PREV -> {
                prevPlayer?.release()
                prevPlayer = null
            }
            Slot.CURRENT -> {
                currentPlayer?.release()
                currentPlayer = null
            }
            Slot.NEXT -> {
                nextPlayer?.release()
                nextPlayer = null
            }
        }
    }

    /**
     * 销毁池中全部播放器实例
     */
    @Synchronized
    fun releaseAll() {
        Log.i(TAG, "Releasing all 3 ExoPlayer instances in pool")
        // If one release throws, the releases after it in this block are skipped, but the finally
        // block still empties all three slots.
        try {
            prevPlayer?.release()
            currentPlayer?.release()
            nextPlayer?.release()
        } catch (e: Throwable) {
            Log.w(TAG, "Error releasing players: ${e.message}")
        } finally {
            prevPlayer = null
            currentPlayer = null
            nextPlayer = null
        }
    }
}
