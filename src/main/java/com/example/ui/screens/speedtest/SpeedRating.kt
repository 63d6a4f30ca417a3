/*
 * Maps an average download speed in bytes per second to one of four labelled grades, best first.
 */
package com.example.ui.screens.speedtest

/** 测速评级：根据平均下载速度（字节/秒）粗略划档 */
enum class SpeedRating(val label: String) {
    EXCELLENT("优秀"),
    GOOD("良好"),
    FAIR("一般"),
    POOR("较差");

    companion object {
        /** bytesPerSecond: 字节/秒 */
        fun of(bytesPerSecond: Double): SpeedRating = when {
            // Thresholds are checked top-down and the first match wins: 600,000 B/s misses
            // 1,048,576 but meets 512,000, so it gives GOOD.
            bytesPerSecond >= 1_048_576 -> EXCELLENT // >= 1 MB/s
            bytesPerSecond >= 512_000 -> GOOD // >= 500 KB/s
            bytesPerSecond >= 200 * 1024 -> FAIR // >= 200 KB/s
            else -> POOR
        }
    }
}
