/*
 * The four states a download task can be in: running, paused, completed or failed.
 */
package com.example.data

/**
 * 下载任务状态。
 */
enum class DownloadStatus {
    DOWNLOADING,
    PAUSED,
    COMPLETED,
    FAILED,
}
