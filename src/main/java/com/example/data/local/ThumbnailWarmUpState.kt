package com.example.data.local

/**
 * 缩略图预热进度：total 为全部媒体数，done 为已处理数；generated 为新生成的视频缩略图数，
 * backfilled 为补读时长的视频数。
 */
data class ThumbnailWarmUpState(
    val running: Boolean = false,
    val finished: Boolean = false,
    val paused: Boolean = false,
    val total: Int = 0,
    val done: Int = 0,
    val generated: Int = 0,
    val backfilled: Int = 0
)
