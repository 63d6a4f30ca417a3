/*
 * Counts failures of critical list, random and search requests and of player network errors in a
 * 20-second sliding window, and publishes a degraded flag through a StateFlow once six accumulate.
 * recordFailure and recordSuccess share the timestamp deque under the object's lock, and any
 * success empties it. The dismiss methods only toggle overlay flags, and later failures at the
 * threshold or a success reopen the network overlay.
 */
package com.example.data

import android.os.SystemClock
import android.util.Log
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * 网络异常全局判定（独立模块）。
 *
 * 规则：滑动时间窗口（默认 20 秒）内，**关键请求**累计失败达到 [THRESHOLD] 次 → 判定网络异常。
 * 任意关键请求成功 → 计数清零，恢复正常。
 *
 * 「关键请求」= 媒体列表加载、随机抽取、服务端搜索、视频播放错误（见 [isCriticalPath] / [SOURCE_PLAYER]）。
 */
object NetworkErrorMonitor {

    /** 视频播放遇到网络错误时上报，是否判定异常由本模块 20 秒窗口决定 */
    const val SOURCE_PLAYER = "player://network-error";

    /** 关键请求时间窗口 */
    private const val WINDOW_MS = 20_000L

    /** 窗口内关键失败达到该次数 → 判定网络异常 */
    private const val THRESHOLD = 6

    private const val TAG = "NetworkErrorMonitor"

    private val _state = MutableStateFlow(NetworkErrorState())
    val state: StateFlow<NetworkErrorState> = _state.asStateFlow()

    /** 失败时间戳滑动窗口（单调时钟） */
    private val failureAtMs = ArrayDeque<Long>()

    /** 是否为关键请求路径（列表/随机/服务端搜索） */
    fun isCriticalPath(path: String?): Boolean {
        // Matching is by substring, so any URL or path that contains a marker counts, including
        // one with a query string.
        if (path.isNullOrBlank()) return false
        return CRITICAL_PATH_MARKERS.any { path.contains(it) }
    }

    /** 记录一次关键请求失败，并重新评估是否判定网络异常 */
    fun recordFailure(source: String) {
        // Other sources return before the lock is taken, so they neither add to nor clear the
        // count.
        if (source != SOURCE_PLAYER && !isCriticalPath(source)) return
        synchronized(this) {
            val now = SystemClock.elapsedRealtime()
            failureAtMs.addLast(now)
            // 丢弃窗口外旧记录
            while (failureAtMs.isNotEmpty() && now - failureAtMs.first() > WINDOW_MS) {
                failureAtMs.removeFirst()
            }
            // Example: failures at 0, 4, 8, 12, 16 and 20 s give a count of 6 at 20 s, because an
            // entry exactly 20 s old is kept; another failure at 21 s drops the 0 s entry, and the
            // count stays at 6.
            val count = failureAtMs.size
            if (count >= THRESHOLD) {
                // Warns only on the transition into the degraded state, while later failures still
                // refresh the count.
                if (!_state.value.isDegraded) {
                    Log.w(TAG, "网络异常判定成立：${WINDOW_MS / 1000}s 内 $count 次关键请求失败（最后来源=$source）")
                }
                // Every failure at or above the threshold clears networkOverlayDismissed, so a
                // dismissed overlay returns while failures continue.
                _state.update {
                    it.copy(
                        networkOverlayDismissed = false,
                        isDegraded = true,
                        failureCount = count,
                    )
                }
            } else {
                Log.d(TAG, "关键请求失败计数 $count/$THRESHOLD（来源=$source）")
                _state.update { it.copy(failureCount = count) }
            }
        }
    }

    /** 任意关键请求成功 → 清零并恢复 */
    fun recordSuccess() {
        synchronized(this) {
            // One success after five failures restarts the count from zero.
            failureAtMs.clear()
            if (_state.value.isDegraded) {
                Log.i(TAG, "关键请求成功 → 网络恢复正常，计数清零")
            }
            _state.update {
                it.copy(
                    networkOverlayDismissed = false,
                    isDegraded = false,
                    failureCount = 0,
                )
            }
        }
    }

    fun dismissNetworkOverlay() {
        _state.update { it.copy(networkOverlayDismissed = true) }
    }

    fun dismissNasOverlay() {
        _state.update { it.copy(nasOverlayDismissed = true) }
    }

    /** 重置 NAS 提示的关闭状态，以便再次提示 */
    fun resetNasDismiss() {
        if (_state.value.nasOverlayDismissed) {
            _state.update { it.copy(nasOverlayDismissed = false) }
        }
    }

    private val CRITICAL_PATH_MARKERS = listOf(
        "api/media/list",
        "api/media/random",
        "api/media/search",
    )
}
