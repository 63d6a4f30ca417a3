/*
 * Singleton that logs playback callbacks and turns progress heartbeats into watched-time segments
 * reported to HistoryRepository. onProgressUpdate opens, splits or periodically closes a segment
 * for the active media ID, using the wall clock for elapsed time. onVideoEnd and onError close the
 * segment at the last heartbeat and reset the state. init must run first: until then flushSegment
 * returns early, but the segment state still advances. Every callback catches and logs its own
 * exceptions, so statistics never reach the player's control flow.
 */
package com.example.statistics

import android.content.Context
import android.util.Log
import com.example.data.HistoryRepository
import com.example.data.NetworkErrorMonitor
import com.example.player.VideoPlaybackListener
import java.io.IOException

/**
 * 统计上报管理器
 * 采用 Lazy 线程安全单例，接收视频播放回调并转发统计上报。
 */
class StatisticsManager private constructor() : VideoPlaybackListener {

    /**
     * Stays null until init; while null, every flush is dropped.
     */
    private var historyRepository: HistoryRepository? = null

    // ===== 分段统计状态（边界 anchor 模式） =====
    // anchorMs：当前连续播放段的起点（只在边界时更新）；lastSampleMs：最近一次心跳时间。
    // 两者之差 = 墙钟时长。
    private var activeMediaId: String? = null
    /**
     * Zero means no open segment, and flushSegment ignores fromMs <= 0, so a reset anchor never
     * produces a report.
     */
    private var anchorMs: Long = 0L
    private var lastSampleMs: Long = 0L
    /**
     * flushSegment reads this as the reported position of the active media, so it is set before
     * any flush of that media below, and after the last flush of the previous one.
     */
    private var lastPositionMs: Long = 0L

    /**
     * 初始化统计所用的 HistoryRepository。
     * 未初始化时各回调会静默跳过上报。
     */
    fun init(context: Context) {
        // Only the first call's context is used; later calls do nothing.
        if (historyRepository == null) {
            historyRepository = HistoryRepository.getInstance(context)
        }
    }

    /**
     * Only logs; a segment opens on the first progress update, not here.
     */
    override fun onPlayStart(mediaId: String, title: String) {
        Log.d(TAG, "[STAT EVENT] onPlayStart -> ID: $mediaId | Title: $title | Time: ${System.currentTimeMillis()}")
    }

    override fun onProgressUpdate(mediaId: String, positionMs: Long, durationMs: Long) {
        Log.v(TAG, "[STAT EVENT] onProgressUpdate -> ID: $mediaId | Pos: ${positionMs}ms / ${durationMs}ms")
        // Updated before any flush so that a periodic or stall flush of the same media reports the
        // newest position.
        if (mediaId == activeMediaId) lastPositionMs = positionMs
        val repo = historyRepository
        val now = System.currentTimeMillis()
        // 统计是旁路：任何异常只会导致缺数据，不影响播放。
        try {
            // 上报条件检测
            repo?.checkAndReportHistory(mediaId, positionMs)
            // On the first heartbeat activeMediaId is null, so flushSegment returns without
            // reporting and only the new anchor is set.
            if (mediaId != activeMediaId) {
                // 切到新一段：先把上一段剩余时长上报，再以当前时刻为新段起点。
                // 首个心跳（上一段为空）不会产生上报。
                flushSegment(repo, activeMediaId, anchorMs, lastSampleMs)
                activeMediaId = mediaId
                lastPositionMs = positionMs
                anchorMs = now
            } else if (now - lastSampleMs > STALL_GAP_MS) {
                // 心跳间隙过大：已过去的静止时间不计入时长，按真实播放切段。
                flushSegment(repo, activeMediaId, anchorMs, lastSampleMs)
                // Example: heartbeats at 10,000 and 11,000, then 15,000; the 4,000 ms gap exceeds
                // 1,500, so 1 s is reported (10,000 to 11,000) and the anchor moves to 15,000.
                anchorMs = now
            } else if (now - anchorMs >= FLUSH_INTERVAL_MS) {
                // 同段长时播放：按墙钟周期上报
                flushSegment(repo, activeMediaId, anchorMs, now)
                anchorMs = now
            }
            // Set on every branch, so the stall check always measures the gap between consecutive
            // heartbeats.
            lastSampleMs = now
        } catch (e: Throwable) {
            Log.w(TAG, "统计上报失败（不影响播放）: ${e.message}")
        }
    }

    override fun onVideoEnd(mediaId: String) {
        Log.d(TAG, "[STAT EVENT] onVideoEnd -> ID: $mediaId | Completed")
        // 播放结束：上报截至最后一次心跳的时长并重置分段。
        try {
            // An end event for any ID other than the active one leaves the open segment untouched;
            // time after the last heartbeat is not counted.
            if (activeMediaId == mediaId) {
                flushSegment(historyRepository, activeMediaId, anchorMs, lastSampleMs)
                resetSegment()
            }
        } catch (e: Throwable) {
            Log.w(TAG, "onVideoEnd 统计失败: ${e.message}")
        }
    }

    override fun onError(mediaId: String, error: Throwable) {
        Log.w(TAG, "[STAT EVENT] onError -> ID: $mediaId | Error: ${error.message}", error)
        // 网络相关错误转发至 NetworkErrorMonitor
        try {
            if (isNetworkRelatedError(error)) {
                NetworkErrorMonitor.recordFailure(NetworkErrorMonitor.SOURCE_PLAYER)
            }
            // 上报当前段（截至最后一次心跳）并重置分段
            if (activeMediaId == mediaId) {
                flushSegment(historyRepository, activeMediaId, anchorMs, lastSampleMs)
                resetSegment()
            }
        } catch (e: Throwable) {
            Log.w(TAG, "onError 统计失败: ${e.message}")
        }
    }

    /**
     * Walks the error and at most five of its causes. Example: a wrapper whose cause is a
     * SocketTimeoutException matches at depth 1 as an IOException.
     */
    private fun isNetworkRelatedError(error: Throwable): Boolean {
        var t: Throwable? = error
        var depth = 0
        while (t != null && depth < 6) {
            if (t is IOException) return true
            val msg = (t.message ?: "").lowercase()
            if (msg.contains("unable to connect") || msg.contains("timeout") || msg.contains("timed out") ||
                msg.contains("unknownhost") || msg.contains("connection") || msg.contains("network") ||
                msg.contains("failed to connect")
            ) return true
            t = t.cause
            depth++
        }
        return false
    }

    /**
     * 上报 [fromMs, toMs] 区间的时长（秒）及当前播放位置（秒）。
     */
    private fun flushSegment(repo: HistoryRepository?, mediaId: String?, fromMs: Long, toMs: Long) {
        // Rejects a missing repository, a blank ID, a reset anchor or an empty span.
        repo ?: return
        if (mediaId.isNullOrBlank() || fromMs <= 0L || toMs <= fromMs) return
        // Integer division truncates: 5,999 ms reports 5 s, and a 999 ms span reports nothing
        // while the caller still moves its anchor.
        val deltaSec = (toMs - fromMs) / 1000L
        if (deltaSec <= 0L) return
        try {
            repo.reportProgress(
                mediaId = mediaId,
                deltaSeconds = deltaSec,
                positionSeconds = lastPositionMs / 1000L
            )
        } catch (e: Throwable) {
            Log.w(TAG, "reportProgress 失败: ${e.message}")
        }
    }

    /**
     * With activeMediaId null, the next heartbeat for any ID starts a new segment.
     */
    private fun resetSegment() {
        activeMediaId = null
        anchorMs = 0L
        lastSampleMs = 0L
        lastPositionMs = 0L
    }

    companion object {
        private const val TAG = "StatisticsManager"

        /** 同段长时播放的累计上报周期。 */
        private const val FLUSH_INTERVAL_MS = 5_000L

        /** 心跳间隙超过此值视为停顿：已过去的静止时间不计入时长。 */
        private const val STALL_GAP_MS = 1_500L

        // Lazy 单例字段
        private val instanceLazy: Lazy<StatisticsManager> = lazy { StatisticsManager() }

        /**
         * 获取线程安全的单例对象
         */
        fun getInstance(): StatisticsManager {
            // Kotlin's default lazy mode is synchronized, so concurrent first calls still create
            // only one instance.
            return instanceLazy.value
        }
    }
}
