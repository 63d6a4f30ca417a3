/*
 * Holds one finished speed test's speeds, byte count and timing; fluctuation and grade are
 * recomputed from those fields on every read.
 */
package com.example.ui.screens.speedtest

/** 测速结果 */
data class SpeedTestResult(
    val avgBytesPerSecond: Double,
    val maxBytesPerSecond: Double,
    val minBytesPerSecond: Double,
    val totalBytes: Long,
    val durationMs: Long,
    val timestampMs: Long
) {
    /** 速度波幅 = max - min */
    val fluctuationBytesPerSecond: Double get() = (maxBytesPerSecond - minBytesPerSecond).coerceAtLeast(0.0)

    /**
     * Grades by the average alone, so max and min never change it.
     */
    val rating: SpeedRating get() = SpeedRating.of(avgBytesPerSecond)
}
