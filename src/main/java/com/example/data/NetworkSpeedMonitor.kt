/*
 * Estimates download speed in bytes per second from a byte counter fed by addBytes, comparing
 * samples up to about three seconds apart. While nothing has been added, it falls back to the
 * app's TrafficStats receive total. Each sample() call records one data point, so the result
 * depends on how often it is called.
 */
package com.example.data

import android.net.TrafficStats
import android.os.SystemClock
import kotlin.collections.ArrayDeque

/** 下载速度采样（窗口内按累计字节计算速度） */
object NetworkSpeedMonitor {
    private class Sample(
        val atMs: Long,
        val totalBytes: Long,
    )

    private const val WINDOW_MS = 3000L
    private val samples = ArrayDeque<Sample>()
    private var totalBytes: Long = 0L
    private var lastSpeed: Long = 0L

    // 累计无读数时的兜底：读本 App 进程接收字节
    private var lastDeviceRxBytes: Long = -1L
    private var lastDeviceAtMs: Long = 0L

    fun addBytes(bytes: Long) {
        if (bytes <= 0) return
        synchronized(this) { totalBytes += bytes }
    }

    fun sample(): Long = synchronized(this) {
        val now = SystemClock.elapsedRealtime()
        // totalBytes 从 0 起累加：优先走累计；累计为 0 时兜底读进程流量
        if (totalBytes == 0L) return@synchronized sampleFromDeviceTraffic(now)
        samples += Sample(now, totalBytes)
        // At least two samples are always kept, so with infrequent calls the span can exceed three
        // seconds.
        while (samples.size > 2 && now - samples.first().atMs > WINDOW_MS) {
            samples.removeFirst()
        }
        if (samples.size < 2) return@synchronized lastSpeed
        val first = samples.first()
        val dt = now - first.atMs
        if (dt <= 0) return@synchronized lastSpeed
        val db = totalBytes - first.totalBytes
        // Example: 100000 bytes at 0 ms and 600000 bytes at 2000 ms give 500000 × 1000 / 2000 =
        // 250000 bytes/s.
        lastSpeed = (db * 1000L / dt).coerceAtLeast(0L)
        lastSpeed
    }

    /** 读本 App 进程的下载字节增量，用于累计流量未采集时估算速度 */
    private fun sampleFromDeviceTraffic(now: Long): Long {
        val rx = runCatching { TrafficStats.getUidRxBytes(android.os.Process.myUid()) }
            .getOrDefault(-1L)
        if (rx <= 0) {
            lastDeviceAtMs = now
            return lastSpeed
        }
        if (lastDeviceRxBytes >= 0 && now > lastDeviceAtMs) {
            val db = rx - lastDeviceRxBytes
            val dt = now - lastDeviceAtMs
            // A counter that went backwards keeps the previous speed, but it still becomes the new
            // baseline.
            if (db >= 0) {
                lastSpeed = (db * 1000L / dt).coerceAtLeast(0L)
            }
        }
        lastDeviceRxBytes = rx
        lastDeviceAtMs = now
        return lastSpeed
    }

    fun reset() = synchronized(this) {
        samples.clear()
        totalBytes = 0L
        lastSpeed = 0L
        lastDeviceRxBytes = -1L
        lastDeviceAtMs = 0L
    }
}
