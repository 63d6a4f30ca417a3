/*
 * Callback contract through which a player reports start, progress, end and error events for each
 * media ID.
 */
package com.example.player

/**
 * 视频播放回调接口
 * 将播放状态分发给外部统计管理器
 */
interface VideoPlaybackListener {
    fun onPlayStart(mediaId: String, title: String)
    fun onProgressUpdate(mediaId: String, positionMs: Long, durationMs: Long)
    fun onVideoEnd(mediaId: String)
    fun onError(mediaId: String, error: Throwable)
}
