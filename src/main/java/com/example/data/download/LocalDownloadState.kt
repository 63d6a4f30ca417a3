/*
 * Immutable snapshot of one download that turns raw byte counts, speed and status into display
 * values. Every derived value is recomputed on each read: the percent is
 * downloadedBytes*100/totalSizeBytes clamped to 0–100 (512 of 2048 bytes gives 25), the fraction
 * divides that by 100, and the texts use formatFileSize.
 */
package com.example.data.download

import com.example.data.formatFileSize

/**
 * 本地下载任务的 UI 状态。
 */
data class LocalDownloadState(
    val downloadId: String,
    val mediaId: String = "",
    val fileName: String = "",
    /** 当前已下载字节数。 */
    val downloadedBytes: Long = 0,
    /** 总字节数（未知为 0）。 */
    val totalSizeBytes: Long = 0,
    /** 当前下载速度（字节/秒，未知为 0）。 */
    val speedBytesPerSec: Long = 0,
    /** 下载状态，如 downloading / completed。 */
    val status: String = DownloadEngine.STATUS_DOWNLOADING,
    /** 本地文件绝对路径（未完成时为空）。 */
    val localPath: String = "",
    val error: String? = null
) {
    /** 进度百分比 0-100；未知总大小时：完成态为 100，其余为 0。 */
    val progressPercent: Int
        get() = if (totalSizeBytes > 0) {
            ((downloadedBytes * 100L) / totalSizeBytes).toInt().coerceIn(0, 100)
        } else if (status == DownloadEngine.STATUS_COMPLETED) {
            // With an unknown total (0), only the completed status shows a full bar.
            100
        } else {
            0
        }

    /** 进度 0f-1f，供进度条使用。 */
    val progressFraction: Float get() = progressPercent / 100f

    /** 速度文案；无速度或非下载中返回空串。 */
    val speedText: String
        get() = if (speedBytesPerSec > 0 && status == DownloadEngine.STATUS_DOWNLOADING) {
            "${formatFileSize(speedBytesPerSec)}/s"
        } else {
            ""
        }

    /** 大小文案：已下载/总大小；未知总大小时仅显示已下载。 */
    val sizeText: String
        get() = when {
            // Both sizes known and some bytes received: shows downloaded, then total, joined by "
            // / ".
            totalSizeBytes > 0 && downloadedBytes > 0 ->
                "${formatFileSize(downloadedBytes)} / ${formatFileSize(totalSizeBytes)}"
            totalSizeBytes > 0 -> formatFileSize(totalSizeBytes)
            // Total unknown but bytes have arrived: only the downloaded amount is shown.
            downloadedBytes > 0 -> formatFileSize(downloadedBytes)
            else -> ""
        }
}
