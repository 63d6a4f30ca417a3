/*
 * Collects every video, image and GIF from the repository and warms their thumbnail caches in a
 * single coroutine on the main dispatcher, publishing progress through a StateFlow. start launches
 * the run, which fetches the lists, passes videos to LocalThumbnailManager with progress and pause
 * callbacks, then enqueues one 360x360 Coil request per image or GIF with a fixed gap between
 * them. A volatile paused flag set by pause and resume is polled at each checkpoint while running
 * stays true. stop cancels the job and restores the default state, and acknowledgeFinished clears
 * a finished state once it has been consumed.
 */
package com.example.data.local

import android.app.Application
import android.util.Log
import coil.request.ImageRequest
import com.example.data.MediaFileItem
import com.example.data.MediaRepository
import com.example.data.MediaType
import com.example.media.LocalThumbnailManager
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 缩略图预热管理器 —— 拉取全部媒体（视频/图片/GIF）并预热缩略图缓存。
 *
 * 图片/GIF 通过 Coil 预加载（缓存 key 为「前缀 + mediaId + _360」），
 * 视频委托 LocalThumbnailManager.warmUpVideoThumbnails。
 *
 * 支持限速、暂停/恢复与取消。
 */
object ThumbnailWarmUpManager {

    private const val TAG = "ThumbnailWarmUp"
    // 每个图片请求之间的延迟
    private const val THROTTLE_MS = 50L
    // 全部图片请求提交后，标记完成前再等待的时间
    private const val SETTLE_MS = 3000L
    // 暂停时轮询检查的间隔
    private const val PAUSE_POLL_MS = 250L

    // 暂停标志，由 awaitResumed 轮询
    @Volatile
    private var paused = false

    private val _state = MutableStateFlow(ThumbnailWarmUpState())
    val state: StateFlow<ThumbnailWarmUpState> = _state.asStateFlow()

    /**
     * Only stop clears this; after a run ends on its own it still holds the completed job.
     */
    private var job: Job? = null
    // SupervisorJob + 主线程立即调度
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    val isRunning: Boolean get() = _state.value.running

    /**
     * 启动预热。已在运行或当前显示模式不允许预取时不启动。
     * @param onFinished 预热完成后的回调
     */
    fun start(app: Application, onFinished: (() -> Unit)? = null) {
        // The guard reads state, and running only turns true once runWarmUp reaches its first
        // state write.
        if (_state.value.running) return
        if (!DisplayModeHolder.current.allowsPrefetch) return
        paused = false
        job = scope.launch { runWarmUp(app, onFinished) }
    }

    /** 取消预热并重置状态 */
    fun stop() {
        // After cancellation the run throws at its next cancellable delay, so the completion
        // update and onFinished are skipped and the state stays as reset here.
        job?.cancel()
        job = null
        paused = false
        _state.value = ThumbnailWarmUpState()
    }

    /**
     * 确认消费预热完成状态（重置为初始值），仅在已完成且未运行时生效。
     */
    fun acknowledgeFinished() {
        if (_state.value.finished && !_state.value.running) {
            _state.value = ThumbnailWarmUpState()
        }
    }

    // -----------------------------------------------------------------
    // 暂停/恢复
    // -----------------------------------------------------------------

    /**
     * 暂停预热。各循环检查点通过 awaitResumed 挂起，进度保留（_state.running 仍为 true）。
     * 重复调用 / 未在运行时为空操作。
     */
    fun pause() {
        // The flag is what the loops poll; the state copy only mirrors it for observers.
        if (!_state.value.running || paused) return
        paused = true
        _state.value = _state.value.copy(paused = true)
        Log.d(TAG, "预热已暂停（APP 进入后台）")
    }

    /** 恢复预热，挂起的循环检查点继续执行 */
    fun resume() {
        if (!_state.value.running || !paused) return
        paused = false
        _state.value = _state.value.copy(paused = false)
        Log.d(TAG, "预热已恢复")
    }

    /** 轮询等待直到恢复（或协程不再活跃） */
    private suspend fun awaitResumed() {
        while (paused) {
            // A coroutine that is already cancelled returns here instead of polling, so the
            // caller's own isActive check can end the loop.
            if (!coroutineContext.isActive) return
            delay(PAUSE_POLL_MS)
        }
    }

    // -----------------------------------------------------------------

    private suspend fun runWarmUp(app: Application, onFinished: (() -> Unit)?) {
        val prefManager = PrefManager(app)
        val thumbnailManager = LocalThumbnailManager.getInstance(app)
        val repository = MediaRepository(app.applicationContext)

        _state.value = ThumbnailWarmUpState(running = true)

        // 1. 拉取全部媒体列表（视频→图片→GIF），拉取失败的类型跳过
        val allItems = mutableListOf<MediaFileItem>()
        // A type whose fetch fails is left out without notice, so a run can finish with only part
        // of the media.
        for (type in listOf(MediaType.VIDEO, MediaType.IMAGE, MediaType.GIF)) {
            val result = repository.fetchAllMediaFiles(type)
            if (result.isSuccess) allItems += result.getOrThrow()
        }
        // With nothing fetched, the run reports finished with a total of 0 and still invokes the
        // callback.
        if (allItems.isEmpty()) {
            _state.value = ThumbnailWarmUpState(finished = true)
            onFinished?.invoke()
            return
        }

        // total 为全部媒体数；done 逐项累加
        _state.value = _state.value.copy(total = allItems.size)

        // Items whose type maps to neither bucket count toward total but are never processed; the
        // final update forces done up to total anyway.
        val videos = allItems.filter { MediaType.fromApiType(it.type) == MediaType.VIDEO }
        val imagesAndGifs = allItems.filter {
            val t = MediaType.fromApiType(it.type)
            t == MediaType.IMAGE || t == MediaType.GIF
        }

        var generated = 0
        var backfilled = 0
        // Image progress continues from the last done value reported by the video phase, so with
        // 10 videos and 5 images done climbs from 10 to 15.
        var done = 0

        // 2. 视频：委托 LocalThumbnailManager
        thumbnailManager.warmUpVideoThumbnails(
            items = videos.map { it.id to repository.buildStreamUrl(it.id) },
            onProgress = { d, g, _, b ->
                done = d; generated = g; backfilled = b
                // 实时同步进度到 _state
                _state.value = _state.value.copy(done = done, generated = g, backfilled = b)
            },
            shouldContinue = { coroutineContext.isActive },
            awaitResume = { awaitResumed() },
            backfillDurations = true
        )

        // 3. 图片/GIF：用 Coil 预加载到缓存
        //    GIF 与图片使用不同的缓存 key 前缀
        val token = prefManager.getAccessToken()
        for (item in imagesAndGifs) {
            if (!coroutineContext.isActive) break
            awaitResumed()
            val streamUrl = repository.buildStreamUrl(item.id)
            val keyPrefix = if (MediaType.fromApiType(item.type) == MediaType.GIF) "gif_thumb_" else "img_thumb_"
            // An image item with id 42 gets the key img_thumb_42_360, used for both memory and
            // disk caches.
            val key = "${keyPrefix}${item.id}_360"
            val requestBuilder = ImageRequest.Builder(app).data(streamUrl)
            // The bearer header is added only when a non-blank token is stored.
            if (!token.isNullOrBlank()) {
                requestBuilder.addHeader("Authorization", "Bearer $token")
            }
            val request = requestBuilder
                .size(360, 360)
                .memoryCacheKey(key)
                .diskCacheKey(key)
                .build()
            // enqueue 非阻塞
            thumbnailManager.imageLoader.enqueue(request)
            // This counts submitted requests, not finished loads, since enqueue returns at once.
            done++
            _state.value = _state.value.copy(done = done)
            // With a 50 ms gap, 200 images spend at least 10 seconds in delays alone.
            delay(THROTTLE_MS)
        }

        // 标记完成前先检查暂停，再等待一段时间
        awaitResumed()
        // Gives the already-enqueued Coil requests time to finish before the run is marked
        // complete.
        delay(SETTLE_MS)

        // 完成：清除 running/paused，done 置为 total
        _state.value = _state.value.copy(
            running = false,
            done = _state.value.total,
            finished = true,
            paused = false
        )
        onFinished?.invoke()
    }

    /** 在不可取消的上下文中停止预热并重置状态 */
    suspend fun reset() {
        // Lets stop run even when the calling coroutine is already cancelled.
        withContext(NonCancellable) {
            stop()
        }
    }
}
