/*
 * Holds one download entry and derives its display values on every read: a clamped progress
 * fraction, size and speed text via formatFileSize, and a type badge chosen through
 * MediaType.fromApiType.
 */
package com.example.data

data class DownloadTask(
    val id: String,
    val fileName: String,
    val status: DownloadStatus,
    val createdAt: String,
    val mediaId: String = "",
    val mediaType: String = "",
    val progress: Int = 0,

    // 下载进度相关字段
    val speedBytesPerSec: Long = 0,   // 下载速度 bytes/s
    val totalSizeBytes: Long = 0,     // 文件总大小
    val downloadedBytes: Long = 0     // 已下载字节数
) {
    /**
     * Out-of-range progress is clamped first, so 150 gives 1.0f and -5 gives 0f.
     */
    val progressFraction: Float get() = progress.coerceIn(0, 100) / 100f

    /** 格式化的大小文本：已下载 / 总大小 */
    val sizeText: String get() = when {
        // Non-positive byte counts count as unknown, so this shows "downloaded / total" only when
        // both are known.
        totalSizeBytes > 0 && downloadedBytes > 0 ->
            "${formatFileSize(downloadedBytes)} / ${formatFileSize(totalSizeBytes)}"
        totalSizeBytes > 0 -> formatFileSize(totalSizeBytes)
        downloadedBytes > 0 -> formatFileSize(downloadedBytes)
        else -> ""
    }

    /** 格式化的速度文本，末尾带 "/s" */
    val speedText: String get() = if (speedBytesPerSec > 0) {
        "${formatFileSize(speedBytesPerSec)}/s"
    } else ""

    /** 类型徽章文字：MP4 / GIF / JPG / TXT */
    val typeBadge: String get() {
        // A blank mediaType falls back to fileName, so the file name is passed to fromApiType
        // instead.
        val effective = if (mediaType.isBlank()) fileName else mediaType
        // This when has no else branch, so its branches must cover every MediaType value for it to
        // compile.
        return when (MediaType.fromApiType(effective)) {
            MediaType.VIDEO -> "MP4"
            MediaType.GIF   -> "GIF"
            MediaType.TEXT  -> "TXT"
            MediaType.IMAGE -> "JPG"
        }
    }
}
