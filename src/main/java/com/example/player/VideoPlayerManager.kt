/*
 * Plays a paged list of videos through a pool of three ExoPlayer instances, chosen by page index
 * modulo 3. `setVideos` and `onPageSelected` load and start the current page's player, preload the
 * next page paused, and release the slot one page behind. `slotMediaIds` records which item each
 * slot holds, so a slot that was already preloaded is not loaded again. A coroutine polls the
 * current player every 300 ms, and a single `Player.Listener` reacts to state changes and errors.
 * Both publish position, progress, duration, buffering, playing and error state through StateFlows
 * and forward play start, progress, end and error events to the registered
 * `VideoPlaybackListener`s.
 */
package com.example.player

import android.content.Context
import android.util.Log

import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlayer

import com.example.data.VideoItem
import com.example.data.VideoRepository
import com.example.data.local.PrefManager
import com.example.statistics.StatisticsManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Owns the three-player pool and a main-dispatcher coroutine scope. `release` must be called to
 * stop the progress loop and free the players.
 */
class VideoPlayerManager(
    private val context: Context,
    private val videoRepository: VideoRepository = VideoRepository(context)
) {

    companion object {
        private const val TAG = "VideoPlayerManager"
    }

    private val prefManager = PrefManager(context)
    /**
     * `SupervisorJob` keeps one failed child coroutine from cancelling the scope. Both the
     * progress loop and `refreshGroup` run on the main dispatcher.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private val playerPool = VideoPlayerPool(context)

    /**
     * The `StatisticsManager` singleton is registered from the start, so statistics receive every
     * event without calling `addPlaybackListener`.
     */
    private val playbackListeners = mutableListOf<VideoPlaybackListener>(StatisticsManager.getInstance())

    private val _videoList = MutableStateFlow<List<VideoItem>>(emptyList())
    val videoList: StateFlow<List<VideoItem>> = _videoList.asStateFlow()

    private val _currentPosition = MutableStateFlow(0)
    val currentPosition: StateFlow<Int> = _currentPosition.asStateFlow()

    private val _isPlaying = MutableStateFlow(false)
    val isPlaying: StateFlow<Boolean> = _isPlaying.asStateFlow()

    private val _playbackProgress = MutableStateFlow(0f)
    val playbackProgress: StateFlow<Float> = _playbackProgress.asStateFlow()

    private val _currentPositionMs = MutableStateFlow(0L)
    val currentPositionMs: StateFlow<Long> = _currentPositionMs.asStateFlow()

    private val _durationMs = MutableStateFlow(0L)
    val durationMs: StateFlow<Long> = _durationMs.asStateFlow()

    /**
     * Starts from the stored preference. Only `setPlaybackSpeed` changes this value;
     * `setTemporarySpeed` leaves it untouched so `restorePlaybackSpeed` can return to it.
     */
    private val _playbackSpeed = MutableStateFlow(prefManager.getPlaybackSpeed())
    val playbackSpeed: StateFlow<Float> = _playbackSpeed.asStateFlow()

    private val _isBuffering = MutableStateFlow(false)
    val isBuffering: StateFlow<Boolean> = _isBuffering.asStateFlow()

    // Latest playback error message, null when there is none
    private val _playbackError = MutableStateFlow<String?>(null)
    val playbackError: StateFlow<String?> = _playbackError.asStateFlow()

    private var progressJob: Job? = null
    /**
     * Indexed by slot 0..2, each entry holds the id of the item last loaded into that slot.
     * `prepareAndPlay` reloads only when this differs from the item's id, and writing null forces
     * the next `prepareAndPlay` on that slot to load from scratch.
     */
    private val slotMediaIds = arrayOf<String?>("", "", "")
    /**
     * Set only by `pauseForVisibility`. `togglePlayPause` clears it on a user pause, so
     * `resumeIfWasPlaying` does not undo a pause the user asked for.
     */
    private var wasPlayingBeforeVisibilityPause = false
    /** Media id whose play start was last reported, so a seek or rebuffer does not report it again. */
    private var playStartReportedId: String? = null
    /** Media id that last had a soft decoder recovery, so a failing decoder is retried only once. */
    private var softRecoveredMediaId: String? = null

    /**
     * Statistics are initialised before the progress loop starts, because the loop can call
     * `notifyProgress` on the statistics listener.
     */
    init {
        StatisticsManager.getInstance().init(context)
        startProgressUpdater()
    }

    fun addPlaybackListener(listener: VideoPlaybackListener) {
        // A listener that is already registered is not added twice, so it receives each event
        // once.
        if (!playbackListeners.contains(listener)) playbackListeners.add(listener)
    }

    fun removePlaybackListener(listener: VideoPlaybackListener) {
        playbackListeners.remove(listener)
    }

    fun setVideos(items: List<VideoItem>, initialIndex: Int = 0) {
        _videoList.value = items
        // An empty list stops every player, forgets the slot ids and zeroes the exposed state
        // instead of selecting a page.
        if (items.isEmpty()) {
            // Empty list path: every player is stopped and cleared, and every slot id becomes
            // null. The later `onPageSelected` call therefore reloads even an id seen before.
            playerPool.stopAndClearAll()
            slotMediaIds.fill(null)
            _isPlaying.value = false; _currentPosition.value = 0
            _currentPositionMs.value = 0L; _durationMs.value = 0L; _playbackProgress.value = 0f
            return
        }
        // Example: with 5 items, an initial index of 7 becomes 4 and -2 becomes 0.
        val safeIndex = initialIndex.coerceIn(0, items.size - 1)
        _currentPosition.value = safeIndex
        onPageSelected(safeIndex)
    }

    fun onPageSelected(position: Int) {
        val items = _videoList.value
        // Out-of-range or empty-list calls change nothing, including the current position and
        // error state.
        if (items.isEmpty() || position < 0 || position >= items.size) return

        _currentPosition.value = position
        _playbackError.value = null
        Log.d(TAG, "onPageSelected: index=$position, title=${items[position].name}")

        // The extra `+ 3` and second `% 3` keep the result in 0..2 even for a negative index. For
        // -1: -1 % 3 is -1, plus 3 is 2, and 2 % 3 is 2.
        val currentSlotIdx = ((position % 3) + 3) % 3
        val currentSlot = when (currentSlotIdx) {
            0 -> VideoPlayerPool.Slot.PREV; 1 -> VideoPlayerPool.Slot.CURRENT; else -> VideoPlayerPool.Slot.NEXT
        }
        val currentPlayer = playerPool.getPlayer(currentSlot)
        // Removing before adding keeps exactly one registration of `playerListener` on this player
        // when the same page is selected again.
        currentPlayer.removeListener(playerListener)
        currentPlayer.addListener(playerListener)
        prepareAndPlay(currentPlayer, items[position], currentSlotIdx, playWhenReady = true)
        // A preloaded player that is already ready sends no ready event, so it is delivered here.
        if (currentPlayer.playbackState == Player.STATE_READY) playerListener.onPlaybackStateChanged(Player.STATE_READY)

        val nextPosition = position + 1
        val nextSlotIdx = ((nextPosition % 3) + 3) % 3
        // The next page is loaded with `playWhenReady` false, so it buffers but stays paused. On
        // the last page the slot it would use is cleared and released instead. Example: with 5
        // items at position 4, index 5 is out of range, so slot 2 is released.
        if (nextPosition < items.size) {
            prepareAndPlay(
                playerPool.getPlayer(
                    when (nextSlotIdx) {
                        0 -> VideoPlayerPool.Slot.PREV; 1 -> VideoPlayerPool.Slot.CURRENT; else -> VideoPlayerPool.Slot.NEXT
                    }
                ), items[nextPosition], nextSlotIdx, false
            )
            Log.d(TAG, "Preloaded next video: ${items[nextPosition].name} in slot $nextSlotIdx")
        } else {
            slotMediaIds[nextSlotIdx] = null
            playerPool.releaseSlot(
                when (nextSlotIdx) {
                    0 -> VideoPlayerPool.Slot.PREV; 1 -> VideoPlayerPool.Slot.CURRENT; else -> VideoPlayerPool.Slot.NEXT
                }
            )
        }

        // position + 2 is congruent to position - 1 mod 3, so this targets the slot one page
        // behind. For index 4 that is slot 0, last used for index 3 and now about to be reused for
        // index 6.
        val prevPosition = position + 2
        val prevSlotIdx = ((prevPosition % 3) + 3) % 3
        slotMediaIds[prevSlotIdx] = null
        playerPool.releaseSlot(
            when (prevSlotIdx) {
                0 -> VideoPlayerPool.Slot.PREV; 1 -> VideoPlayerPool.Slot.CURRENT; else -> VideoPlayerPool.Slot.NEXT
            }
        )
    }

    /**
     * Builds the stream URL on every call but uses it only when the slot's recorded id differs
     * from the item's. Otherwise only the stored speed is reapplied, so a preloaded player keeps
     * its buffered media and position.
     */
    private fun prepareAndPlay(player: ExoPlayer, item: VideoItem, slotIdx: Int, playWhenReady: Boolean) {
        val mediaUrl = videoRepository.buildStreamUrl(item.id)

        if (slotMediaIds[slotIdx] != item.id) {
            slotMediaIds[slotIdx] = item.id
            // A freshly loaded current video reports its play start again on its first ready state.
            if (playWhenReady) playStartReportedId = null
            // Stop and clear come before the new media item, so the slot never holds the old and
            // new items together.
            player.stop()
            player.clearMediaItems()
            player.setMediaItem(MediaItem.fromUri(mediaUrl))
            player.playbackParameters = PlaybackParameters(_playbackSpeed.value)
            player.prepare()
        } else {
            player.playbackParameters = PlaybackParameters(_playbackSpeed.value)
        }
        player.playWhenReady = playWhenReady
        // Preloads stay prepared but paused; only the current page is told to play.
        if (playWhenReady) player.play()
    }

    fun togglePlayPause() {
        val idx = _currentPosition.value
        val player = getPlayerForIndex(idx)
        // Decides from the player's own `isPlaying`, not the flow. `_isPlaying` is then set at
        // once rather than waiting for `onIsPlayingChanged`.
        if (player.isPlaying) {
            player.pause()
            _isPlaying.value = false
            wasPlayingBeforeVisibilityPause = false
        } else {
            player.play()
            _isPlaying.value = true
        }
    }

    fun pause() {
        getPlayerForIndex(_currentPosition.value).pause()
        _isPlaying.value = false
    }

    fun resume() {
        getPlayerForIndex(_currentPosition.value).play()
        _isPlaying.value = true
    }

    fun pauseForVisibility() {
        // The flag is only ever set here, never cleared. A true value from an earlier visibility
        // pause survives until `resumeIfWasPlaying` or a user pause clears it.
        if (_isPlaying.value) wasPlayingBeforeVisibilityPause = true
        pause()
    }

    fun resumeIfWasPlaying() {
        if (wasPlayingBeforeVisibilityPause) {
            wasPlayingBeforeVisibilityPause = false
            resume()
        }
    }

    fun muteAll() { playerPool.muteAll() }
    fun unmuteAll() { playerPool.unmuteAll() }

    fun setPlaybackSpeed(speed: Float) {
        _playbackSpeed.value = speed
        prefManager.setPlaybackSpeed(speed)
        // Applies only to the current player. Other slots get the new speed when `prepareAndPlay`
        // next runs on them.
        getPlayerForIndex(_currentPosition.value).playbackParameters = PlaybackParameters(speed)
        Log.d(TAG, "Playback speed changed to ${speed}x")
    }

    fun setTemporarySpeed(speed: Float) {
        getPlayerForIndex(_currentPosition.value).playbackParameters = PlaybackParameters(speed)
    }

    fun restorePlaybackSpeed() {
        setTemporarySpeed(_playbackSpeed.value)
    }

    /**
     * Jump to an exact position in the current video.
     * Clamps to [0, duration] when the duration is known, otherwise only to 0.
     */
    fun seekTo(positionMs: Long) {
        val player = getPlayerForIndex(_currentPosition.value)
        val dur = player.duration
        // A duration that is not positive, such as one not yet known, only clamps at zero.
        // Example: duration 60000 and a request of 75000 give 60000 with progress 1.0.
        val clamped = if (dur > 0) positionMs.coerceIn(0L, dur) else positionMs.coerceAtLeast(0L)
        player.seekTo(clamped)
        _currentPositionMs.value = clamped
        if (dur > 0) _playbackProgress.value = (clamped.toFloat() / dur).coerceIn(0f, 1f)
    }

    /**
     * Jump forward by [deltaMs] milliseconds (default 10 seconds).
     */
    fun seekForward(deltaMs: Long = 10_000L) {
        val player = getPlayerForIndex(_currentPosition.value)
        val dur = player.duration
        val cur = player.currentPosition
        // Example: current 55000 and duration 60000 give min(65000, 60000) = 60000.
        val target = if (dur > 0) (cur + deltaMs).coerceAtMost(dur) else cur + deltaMs
        player.seekTo(target)
        _currentPositionMs.value = target
        if (dur > 0) _playbackProgress.value = (target.toFloat() / dur).coerceIn(0f, 1f)
        Log.d(TAG, "Seek forward +${deltaMs/1000}s to ${target}ms")
    }

    /**
     * Jump backward by [deltaMs] milliseconds (default 10 seconds).
     */
    fun seekBack(deltaMs: Long = 10_000L) {
        val player = getPlayerForIndex(_currentPosition.value)
        val dur = player.duration
        val cur = player.currentPosition
        // Example: current 4000 minus 10000 clamps to 0.
        val target = (cur - deltaMs).coerceAtLeast(0L)
        player.seekTo(target)
        _currentPositionMs.value = target
        if (dur > 0) _playbackProgress.value = (target.toFloat() / dur).coerceIn(0f, 1f)
        Log.d(TAG, "Seek back -${deltaMs/1000}s to ${target}ms")
    }

    /**
     * Called when group switches — resets the pool with new videos.
     */
    fun refreshGroup(newList: List<VideoItem>, onComplete: () -> Unit = {}) {
        // Runs asynchronously on the scope, so the caller returns before the new list is loaded.
        // `onComplete` is the only signal that `setVideos` has finished.
        scope.launch {
            Log.i(TAG, "Refreshing group with ${newList.size} new videos")
            // Pause and clear all current players
            playerPool.pauseAll()
            playerPool.stopAndClearAll()
            // Clear slot tracking
            for (i in 0 until 3) {
                // Nulling every slot id makes `setVideos` reload all slots, even when the new list
                // contains items with the same ids.
                slotMediaIds[i] = null
            }
            // Clear the media cache
            CacheConfig.clearCache(context)
            // Short delay before loading the new list
            delay(50)
            // Load new videos
            setVideos(newList, 0)
            onComplete()
        }
    }

    private fun startProgressUpdater() {
        progressJob?.cancel()
        progressJob = scope.launch {
            while (isActive) {
                val idx = _currentPosition.value
                val player = getPlayerForIndex(idx)
                val currentItem = _videoList.value.getOrNull(idx)
                // Values refresh only while the player is ready and playing, so a paused or
                // buffering video keeps its last position and progress. Example: position 15000
                // and duration 60000 give progress 0.25.
                if (player.playbackState == Player.STATE_READY && player.isPlaying) {
                    val pos = player.currentPosition
                    val dur = player.duration
                    _currentPositionMs.value = pos; _durationMs.value = dur
                    if (dur > 0) {
                        _playbackProgress.value = (pos.toFloat() / dur).coerceIn(0f, 1f)
                        // Listeners get progress only when the duration is positive, and only for
                        // an item that exists at the current index.
                        currentItem?.let { notifyProgress(it.id, pos, dur) }
                    }
                }
                delay(300)
            }
        }
    }

    /**
     * `onPageSelected` attaches this listener. Every callback reads state from the player at the
     * current index, not from the player that raised the event.
     */
    private val playerListener = object : Player.Listener {
        override fun onPlaybackStateChanged(state: Int) {
            val idx = _currentPosition.value
            val currentItem = _videoList.value.getOrNull(idx) ?: return
            when (state) {
                Player.STATE_BUFFERING -> _isBuffering.value = true
                Player.STATE_READY -> {
                    _isBuffering.value = false; _isPlaying.value = getPlayerForIndex(idx).isPlaying
                    _playbackError.value = null
                    _durationMs.value = getPlayerForIndex(idx).duration.coerceAtLeast(0L)
                    // Reports play start once per load. Later ready states after a seek or
                    // rebuffer are skipped until `prepareAndPlay` resets the marker for a new
                    // current item.
                    if (playStartReportedId != currentItem.id) {
                        playStartReportedId = currentItem.id
                        notifyPlayStart(currentItem.id, currentItem.name)
                    }
                }
                Player.STATE_ENDED -> {
                    _isBuffering.value = false; _isPlaying.value = false
                    // Listeners are told the video ended, but nothing here advances to the next
                    // page.
                    notifyVideoEnd(currentItem.id)
                }
                Player.STATE_IDLE -> _isBuffering.value = false
            }
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            _isPlaying.value = isPlaying
        }

        override fun onPlayerError(error: PlaybackException) {
            _isBuffering.value = false; _isPlaying.value = false
            val idx = _currentPosition.value
            val currentItem = _videoList.value.getOrNull(idx)
            val itemId = currentItem?.id ?: "unknown"
            Log.e(TAG, "Player error on video $itemId: ${error.message}", error)

            // Handle codec/decoder resource allocation failures, once per video
            if ((error.errorCode == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED ||
                error.errorCode == PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED) && softRecoveredMediaId != itemId) {
                Log.w(TAG, "Codec resource allocation issue detected for video $itemId, attempting soft recovery...")
                softRecoveredMediaId = itemId
                try {
                    val player = getPlayerForIndex(idx)
                    player.stop()
                    player.prepare()
                    player.play()
                    return
                } catch (recoveryEx: Throwable) {
                    Log.w(TAG, "Soft recovery failed: ${recoveryEx.message}")
                }
            }

            // The error counts as a 401 if the HTTP cause reports response code 401, or if the
            // error message contains "401".
            val isUnauthorized = (error.cause as? HttpDataSource.InvalidResponseCodeException)?.responseCode == 401 ||
                    (error.message?.contains("401") == true)

            // An unauthorized error gets a fixed message; any other error gets a message that
            // includes the exception text, or a fixed fallback when that text is null.
            _playbackError.value = if (isUnauthorized) {
                "视频播放未授权或登录已过期，请前往个人中心登录"
            } else {
                "视频加载失败: ${error.message ?: "网络异常"}"
            }
            notifyError(itemId, error)
        }
    }

    /**
     * Maps a page index to its fixed slot the same way `onPageSelected` does, so callers reach
     * whichever player that page was loaded into.
     */
    fun getPlayerForIndex(index: Int): ExoPlayer {
        val idx = ((index % 3) + 3) % 3
        val slot = when (idx) {
            0 -> VideoPlayerPool.Slot.PREV; 1 -> VideoPlayerPool.Slot.CURRENT; else -> VideoPlayerPool.Slot.NEXT
        }
        return playerPool.getPlayer(slot)
    }

    private fun notifyPlayStart(id: String, title: String) {
        // Each listener is called inside its own try, so one that throws is logged and the rest
        // still run.
        playbackListeners.forEach {
            try { it.onPlayStart(id, title) } catch (e: Throwable) { Log.w(TAG, "Listener exception onPlayStart: ${e.message}") }
        }
    }

    private fun notifyProgress(id: String, pos: Long, dur: Long) {
        playbackListeners.forEach {
            try { it.onProgressUpdate(id, pos, dur) } catch (e: Throwable) { Log.w(TAG, "Listener exception onProgressUpdate: ${e.message}") }
        }
    }

    private fun notifyVideoEnd(id: String) {
        playbackListeners.forEach {
            try { it.onVideoEnd(id) } catch (e: Throwable) { Log.w(TAG, "Listener exception onVideoEnd: ${e.message}") }
        }
    }

    private fun notifyError(id: String, error: Throwable) {
        playbackListeners.forEach {
            try { it.onError(id, error) } catch (e: Throwable) { Log.w(TAG, "Listener exception onError: ${e.message}") }
        }
    }

    /**
     * Stops the progress loop first so it cannot poll players after the pool has released them.
     */
    fun release() {
        progressJob?.cancel()
        playerPool.releaseAll()
    }

    fun retryCurrentVideo() {
        val idx = _currentPosition.value
        val items = _videoList.value
        val currentItem = items.getOrNull(idx) ?: return
        _playbackError.value = null
        _isBuffering.value = true
        val currentSlotIdx = ((idx % 3) + 3) % 3
        // Nulling the slot id makes `prepareAndPlay` do a full stop and prepare for the same item.
        // Because that call passes `playWhenReady = true`, play start is reported again once the
        // video is ready.
        slotMediaIds[currentSlotIdx] = null
        val player = getPlayerForIndex(idx)
        prepareAndPlay(player, currentItem, currentSlotIdx, playWhenReady = true)
    }
}
