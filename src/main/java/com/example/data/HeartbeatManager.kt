/*
 * Sends one app-open report and then a heartbeat every 30 seconds on a process-wide IO coroutine
 * scope. start launches only if no job is active and an access token is stored. stop cancels and
 * clears the job so that a later start can launch again. Every request failure is logged and
 * swallowed.
 */
package com.example.data

import android.content.Context
import android.util.Log

import com.example.data.local.PrefManager
import com.example.data.remote.ApiClient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * App 打开上报 + 30 秒心跳发送器。
 *
 * 设计：
 *   - 进程内单例作用域，已有心跳在运行时 start() 不会重复启动。
 *   - 先立即上报一次「App 打开」(含冷/热启动 source)，再每 30 秒上报一次「心跳」。
 *   - 上报失败一律静默吞掉，只记日志。
 *   - 未登录（无 token）时跳过；再次 start 会重新判断 token。
 */
object HeartbeatManager {

    private const val TAG = "HeartbeatManager"
    private const val HEARTBEAT_INTERVAL_MS = 30_000L

    // 当前进程内是否已上报过「冷启动」；为 false 时才上报 cold，否则后续都算 resume。
    @Volatile private var coldLaunchReported = false

    /**
     * With SupervisorJob, a failed or cancelled heartbeat job does not cancel the scope, so later
     * start calls can still launch.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    @Volatile private var heartbeatJob: Job? = null

    fun start(context: Context) {
        // 已在跑就不重复启动
        if (heartbeatJob?.isActive == true) return

        val appCtx = context.applicationContext
        val prefManager = PrefManager(appCtx)
        // 未登录不上报
        val token = prefManager.getAccessToken()
        if (token.isNullOrBlank()) {
            Log.d(TAG, "跳过心跳：当前未登录")
            return
        }

        // 进程内首次上报 → "cold"；之后 → "resume"。
        val source = if (coldLaunchReported) "resume" else "cold"
        // The flag is set only after the token check, so a logged-out start does not use up the
        // cold report.
        coldLaunchReported = true

        heartbeatJob = scope.launch {
            // ApiService 获取放到协程内，初始化异常时只记日志并结束，不影响调用方。
            val apiService = try {
                // This is fetched inside the coroutine, so an init failure ends only this job and
                // never throws to the caller.
                ApiClient.getInstance(appCtx).apiService
            } catch (e: Throwable) {
                Log.w(TAG, "ApiService 初始化失败，心跳未启动: ${e.message}")
                return@launch
            }

            // App 打开上报（一次，失败静默）
            try {
                val resp = apiService.reportAppOpen(source)
                Log.d(TAG, "打开上报($source) -> HTTP ${resp.code()}")
            } catch (e: Throwable) {
                Log.w(TAG, "打开上报失败（静默）: ${e.message}")
            }

            // 心跳循环：每 30 秒一次，直到 Job 被取消
            while (isActive) {
                try {
                    val resp = apiService.sendHeartbeat()
                    Log.d(TAG, "心跳已发送 -> HTTP ${resp.code()}")
                } catch (e: Throwable) {
                    // 静默：不影响主流程
                    Log.w(TAG, "心跳失败（静默）: ${e.message}")
                }
                // The delay comes after each send, so the first heartbeat follows the open report
                // at once. A cancel during the delay ends the loop.
                delay(HEARTBEAT_INTERVAL_MS)
            }
        }
    }

    /** 主动停止心跳 */
    fun stop() {
        heartbeatJob?.cancel()
        // Clearing the reference lets the next start pass its active-job check and launch a fresh
        // job.
        heartbeatJob = null
    }
}
