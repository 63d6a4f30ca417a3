/*
 * Measures download throughput by fetching up to 5 MiB of a media stream, discarding the bytes,
 * and publishing progress through a StateFlow. startTest updates the state and then launches a
 * coroutine that runs runBlockingDownload on the IO dispatcher, which turns every ending into an
 * Outcome. On success the result is saved to PrefManager, NetworkSpeedMonitor is reset and the
 * cooldown ticker restarts. The cooldown is computed from the time stored in PrefManager rather
 * than held in memory, so a new instance restores both the last result and the remaining cooldown
 * in init.
 */
package com.example.ui.screens.speedtest

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.MediaRepository
import com.example.data.NetworkSpeedMonitor
import com.example.data.local.PrefManager
import com.example.data.remote.ApiClient
import java.io.IOException
import java.net.HttpURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import okhttp3.Request
import okio.Buffer

/**
 * 测速模块 ViewModel：
 *  - 下载最多 5MB 测试数据，每秒记录一次瞬时速度，30 秒超时；
 *  - 测速成功后启动 120 秒冷却倒计时，结果缓存进 PrefManager；
 *  - 测速成功后重置 [NetworkSpeedMonitor]。
 */
class SpeedTestViewModel(application: Application) : AndroidViewModel(application) {

    private val prefManager = PrefManager(application)
    private val mediaRepository = MediaRepository(application)
    /**
     * Every test request goes through this media client from ApiClient rather than through a
     * client of its own.
     */
    private val okHttpClient = ApiClient.getInstance(application).mediaOkHttpClient

    /**
     * All writes go through update, so the progress updates sent from the IO thread and the
     * main-thread writes each apply atomically.
     */
    private val _uiState = MutableStateFlow(SpeedTestUiState())
    val uiState: StateFlow<SpeedTestUiState> = _uiState.asStateFlow()

    /**
     * Both jobs are kept so that a new test or ticker can cancel the one it replaces.
     */
    private var testJob: Job? = null
    private var cooldownJob: Job? = null

    init {
        // 从本地缓存恢复上次结果
        loadCachedResult()?.let { cached ->
            _uiState.update { it.copy(result = cached, isFreshResult = false) }
        }
        // If no test was ever run, remaining is 0, so the ticker sets cooldownRemainingMs to 0 once
        // and stops.
        startCooldownTicker()
    }

    /**
     * 启动一次测试。
     * @param mediaId 用于下载的视频 ID
     */
    fun startTest(mediaId: String) {
        // Returns without setting any message when the state reports that no test may start.
        if (!_uiState.value.canStartTest) return
        if (mediaId.isBlank()) {
            _uiState.update { it.copy(errorMessage = "暂无可测试的视频") }
            return
        }

        // Cancelling an earlier test makes its loop stop at the next isActive check, so two
        // downloads never feed the same state.
        testJob?.cancel()
        _uiState.update {
            it.copy(
                isTesting = true,
                isFreshResult = false,
                errorMessage = null,
                downloadedBytes = 0L,
                currentSpeedBytes = 0L,
                elapsedMs = 0L
            )
        }

        testJob = viewModelScope.launch {
            val outcome = runBlockingDownload(mediaId)
            when (outcome) {
                is Outcome.Success -> {
                    // The save comes before startCooldownTicker below, whose countdown is computed
                    // from the time held in PrefManager.
                    saveCachedResult(outcome.result)
                    // 测速结束后重置全局网速监控
                    NetworkSpeedMonitor.reset()
                    _uiState.update {
                        it.copy(
                            isTesting = false,
                            isFreshResult = true,
                            result = outcome.result,
                            downloadedBytes = outcome.result.totalBytes,
                            currentSpeedBytes = outcome.result.avgBytesPerSecond.toLong(),
                            elapsedMs = outcome.result.durationMs,
                            errorMessage = null
                        )
                    }
                    startCooldownTicker()
                }
                is Outcome.Failure -> {
                    // A failure clears the live counters but keeps the previous result and the
                    // running cooldown.
                    _uiState.update {
                        it.copy(
                            isTesting = false,
                            errorMessage = outcome.message,
                            downloadedBytes = 0L,
                            currentSpeedBytes = 0L,
                            elapsedMs = 0L
                        )
                    }
                }
            }
        }
    }

    private sealed interface Outcome {
        data class Success(val result: SpeedTestResult) : Outcome
        data class Failure(val message: String) : Outcome
    }

    /**
     * OkHttp's execute blocks, hence the switch to Dispatchers.IO; every exit path returns an
     * Outcome instead of throwing to the caller.
     */
    private suspend fun runBlockingDownload(mediaId: String): Outcome =
        withContext(Dispatchers.IO) {
            val streamUrl = mediaRepository.buildStreamUrl(mediaId)
            if (streamUrl.isBlank()) return@withContext Outcome.Failure("暂无可测试的视频")

            // The Range value is bytes=0-5242879, which asks for the first 5 MiB; if a server
            // ignores it and sends more, the byte cap in the loop still ends the read.
            val request = Request.Builder()
                .url(streamUrl)
                .header("Range", "bytes=0-${TEST_DOWNLOAD_BYTES - 1}")
                .header("Accept", "*/*")
                .build()

            try {
                okHttpClient.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        // For example, 403 gives the login prompt, 503 the service-unavailable
                        // text, and 404 the generic message with the code.
                        return@withContext Outcome.Failure(mapHttpError(response.code))
                    }
                    val body = response.body
                        ?: return@withContext Outcome.Failure("服务暂不可用，请稍后重试")

                    val source = body.source()
                    val buffer = Buffer()
                    val samples = mutableListOf<Long>()
                    // elapsedRealtime is monotonic, so changes to the wall clock cannot distort
                    // the durations; only timestampMs uses wall time, to match
                    // remainingCooldownMs.
                    val startMs = SystemClock.elapsedRealtime()
                    var totalBytes = 0L
                    var lastSampleAt = startMs
                    var lastSampleBytes = 0L
                    var lastUiAt = startMs
                    var lastUiBytes = 0L
                    var timedOut = false

                    while (true) {
                        if (!isActive) break

                        // Reads at most 64 KiB per pass and returns -1 at the end of the stream.
                        val read = source.read(buffer, SAMPLE_BUFFER_BYTES)
                        if (read == -1L) break
                        totalBytes += read
                        buffer.clear() // 测速不落盘，丢弃远端内容

                        // The cap check comes before any timing, so the last chunk takes no
                        // in-loop sample; the tail sample after the loop covers it.
                        if (totalBytes >= TEST_DOWNLOAD_BYTES) break

                        val now = SystemClock.elapsedRealtime()

                        // 每秒一次瞬时速度采样 → 用于峰值/最小值
                        val sampleDelta = now - lastSampleAt
                        // A window can exceed 1000 ms because reads block; for example, 3,000,000
                        // bytes over 1,250 ms records 2,400,000 B/s.
                        if (sampleDelta >= SAMPLE_INTERVAL_MS) {
                            val delta = totalBytes - lastSampleBytes
                            samples += bytesPerSecond(delta, sampleDelta)
                            lastSampleBytes = totalBytes
                            lastSampleAt = now
                        }

                        // 约 200ms 节流更新 UI 计数 / 速度显示，独立于 1Hz 采样
                        if (now - lastUiAt >= UI_UPDATE_INTERVAL_MS) {
                            // The UI speed keeps its own baseline, so the displayed rate covers
                            // only the last window of about 200 ms, not the 1 s sample.
                            val uiDelta = totalBytes - lastUiBytes
                            val uiElapsed = now - lastUiAt
                            _uiState.update {
                                it.copy(
                                    downloadedBytes = totalBytes,
                                    currentSpeedBytes = bytesPerSecond(uiDelta, uiElapsed),
                                    elapsedMs = now - startMs
                                )
                            }
                            lastUiBytes = totalBytes
                            lastUiAt = now
                        }

                        // 30 秒超时兜底
                        if (now - startMs >= MAX_DURATION_MS) {
                            // The timeout is checked only after a read returns, so one
                            // long-blocking read delays it.
                            timedOut = true
                            break
                        }
                    }

                    if (!isActive) {
                        return@withContext Outcome.Failure("测速已取消")
                    }

                    // 超过 30 秒仍未下载完 → 中止并提示超时。
                    if (timedOut) {
                        // A timed-out run is discarded even if more than 1 MiB arrived, and
                        // nothing is cached.
                        return@withContext Outcome.Failure("测速超时，请检查网络后重试")
                    }

                    val endMs = SystemClock.elapsedRealtime()
                    // Clamping to 1 ms keeps the average below from dividing by zero.
                    val durationMs = (endMs - startMs).coerceAtLeast(1L)

                    // 最后一帧补样本（防止不足 1 秒的尾段吃掉）
                    val tailDelta = endMs - lastSampleAt
                    // For example, if the last sample was at 4,000 ms, the download ends at 4,300
                    // ms and 600,000 bytes arrived since, this adds 2,000,000 B/s.
                    if (totalBytes > lastSampleBytes) {
                        samples += bytesPerSecond(totalBytes - lastSampleBytes, tailDelta)
                    }

                    // 下载的测试数据不足 1MB → 提示重试，不更新缓存。
                    if (totalBytes < MIN_RELIABLE_BYTES) {
                        // A stream that ends normally after, say, 700 KiB fails here, so a short
                        // file never overwrites the cache.
                        return@withContext Outcome.Failure("测试数据不足，请稍后重试")
                    }

                    // For example, 5,242,880 bytes in 4,000 ms gives 1,310,720 B/s; max and min
                    // fall back to this average if no sample was taken.
                    val avg = totalBytes * 1000.0 / durationMs
                    val max = samples.maxOrNull()?.toDouble() ?: avg
                    val min = samples.minOrNull()?.toDouble() ?: avg

                    Outcome.Success(
                        SpeedTestResult(
                            avgBytesPerSecond = avg,
                            maxBytesPerSecond = max,
                            minBytesPerSecond = min,
                            totalBytes = totalBytes,
                            durationMs = durationMs,
                            timestampMs = System.currentTimeMillis()
                        )
                    )
                }
            } catch (e: IOException) {
                // Connection failures and mid-stream drops arrive as IOException; any other
                // throwable falls to the generic message below.
                Outcome.Failure("网络中断，请检查网络后重试")
            } catch (_: Throwable) {
                Outcome.Failure("测速失败，请稍后重试")
            }
        }

    /** HTTP 错误码 → 中文用户提示。 */
    private fun mapHttpError(code: Int): String = when (code) {
        HttpURLConnection.HTTP_UNAUTHORIZED, HttpURLConnection.HTTP_FORBIDDEN ->
            "请先在个人中心登录账号"
        in 500..599 -> "服务暂不可用，请稍后重试"
        else -> "测速失败（HTTP $code）"
    }

    /**
     * Returns 0 when either input is zero or negative, which avoids both division by zero and
     * negative rates.
     */
    private fun bytesPerSecond(bytes: Long, ms: Long): Long = if (bytes > 0 && ms > 0) bytes * 1000 / ms else 0L

    /** 重启 1Hz 冷却倒计时 ticker，倒计时归零后结束。 */
    private fun startCooldownTicker() {
        // Cancelling first keeps only one ticker writing cooldownRemainingMs.
        cooldownJob?.cancel()
        cooldownJob = viewModelScope.launch {
            while (true) {
                val remaining = remainingCooldownMs()
                // The state is written on every tick, including the final 0, before the loop
                // stops.
                _uiState.update { it.copy(cooldownRemainingMs = remaining) }
                if (remaining <= 0L) break
                delay(1000L)
            }
        }
    }

    /** 基于 PrefManager 上次测速时间算剩余冷却毫秒数；未测过返回 0。 */
    private fun remainingCooldownMs(): Long {
        val lastMs = prefManager.speedTestTime
        if (lastMs <= 0L) return 0L
        // For example, a test stored 45,000 ms ago leaves 75,000 ms of the 120,000 ms cooldown.
        val elapsed = System.currentTimeMillis() - lastMs
        return (COOLDOWN_MS - elapsed).coerceAtLeast(0L)
    }

    /**
     * A stored time of 0 or less means no result was ever saved, so null is returned and init
     * leaves the default state.
     */
    private fun loadCachedResult(): SpeedTestResult? {
        val ts = prefManager.speedTestTime
        if (ts <= 0L) return null
        // PrefManager holds speeds and sizes in MiB and the duration in seconds; for example, a
        // stored average of 2.5 becomes 2,621,440 B/s.
        val mb = 1024.0 * 1024
        return SpeedTestResult(
            avgBytesPerSecond = prefManager.speedTestAvg * mb,
            maxBytesPerSecond = prefManager.speedTestMax * mb,
            minBytesPerSecond = prefManager.speedTestMin * mb,
            totalBytes = (prefManager.speedTestTotal * mb).toLong(),
            durationMs = (prefManager.speedTestDuration * 1000.0).toLong(),
            timestampMs = ts
        )
    }

    /**
     * Values are stored as floats in MiB and seconds, so a reload can differ slightly from the
     * measured bytes; for example, 4,321 ms is saved as 4.321.
     */
    private fun saveCachedResult(result: SpeedTestResult) {
        prefManager.saveSpeedTestResult(
            result.timestampMs,
            result.avgBytesPerSecond.bytesToMb(),
            result.maxBytesPerSecond.bytesToMb(),
            result.minBytesPerSecond.bytesToMb(),
            result.totalBytes.toDouble().bytesToMb(),
            (result.durationMs / 1000.0).toFloat()
        )
    }

    private fun Double.bytesToMb(): Float = (this / (1024.0 * 1024)).toFloat()

    private companion object {
        // 5,242,880 bytes, which is both the Range upper bound plus one and the loop's byte cap.
        const val TEST_DOWNLOAD_BYTES = 5L * 1024 * 1024
        const val SAMPLE_BUFFER_BYTES = 65536L
        const val SAMPLE_INTERVAL_MS = 1000L
        const val UI_UPDATE_INTERVAL_MS = 200L
        const val MAX_DURATION_MS = 30_000L
        // 1,048,576 bytes; a completed download below this is reported as insufficient data.
        const val MIN_RELIABLE_BYTES = 1024L * 1024
        // Two minutes between successful tests, counted from the saved timestamp.
        const val COOLDOWN_MS = 120_000L
    }
}
