/*
 * Helpers for media listings: they classify a file as video, image, text or GIF by its type label
 * or extension, clean display text, turn byte and second counts into short labels, and parse
 * server timestamps to epoch milliseconds. A second group reads a raw server body to detect an
 * index update in progress, extracts its ETA and wraps both into an IndexUpdatingException. Every
 * function is stateless, and several return an empty string or 0 for blank or non-positive input.
 */
package com.example.data

import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Status is trimmed and compared ignoring case, so " Missing " counts, while a null status yields
 * false.
 */
fun MediaFileItem.isMissing(): Boolean = status?.trim()?.equals("missing", ignoreCase = true) == true

fun isMatchingMediaType(
    fileName: String,
    itemType: String?,
    targetType: MediaType
): Boolean {
    val name = fileName.lowercase().trim()
    val type = itemType?.lowercase()?.trim() ?: ""
    // The extension is the text after the last dot, or empty when there is no dot, so a name like
    // "movie" can match only through itemType.
    val ext = name.substringAfterLast('.', "").trim()
    // Either the type label or the extension alone is enough, so one file can match several
    // targets, e.g. type "video" with name "a.txt" matches both VIDEO and TEXT.
    return when (targetType) {
        MediaType.VIDEO -> {
            type == "video" || ext in listOf(
                "mp4", "m4v", "mov", "mkv", "avi", "webm", "flv", "ts", "wmv", "3gp", "rmvb"
            )
        }
        MediaType.IMAGE -> {
            (type == "image" && type != "gif") || (ext != "gif" && ext in listOf("jpg", "jpeg", "png", "bmp", "webp", "heic", "heif"))
        }
        MediaType.TEXT -> {
            type in listOf("txt", "text", "novel", "book") ||
                ext in listOf("txt", "md", "novel", "text", "epub", "log")
        }
        MediaType.GIF -> type == "gif" || ext == "gif"
    }
}

fun sanitizeMediaText(text: String?): String {
    if (text.isNullOrBlank()) return ""
    // Removes every "nas" in any case, even inside words, plus a fixed Chinese term, then
    // collapses whitespace runs to single spaces.
    return text
        .replace(Regex("(?i)nas"), "")
        .replace("远程", "")
        .replace(Regex("\\s+"), " ")
        .trim()
}

fun formatFileSize(bytes: Long): String {
    // Thresholds are powers of 1024, e.g. 1536 gives "1.5 KB"; String.format uses the default
    // locale, so the decimal separator can vary.
    if (bytes <= 0L) return ""
    return when {
        bytes < 1024L -> "$bytes B"
        bytes < 1024L * 1024L -> String.format("%.1f KB", bytes / 1024.0)
        bytes < 1024L * 1024L * 1024L -> String.format("%.1f MB", bytes / (1024.0 * 1024.0))
        else -> String.format("%.2f GB", bytes / (1024.0 * 1024.0 * 1024.0))
    }
}

fun formatWatchDuration(
    positionSeconds: Long,
    watchSeconds: Long,
    isVideo: Boolean
): String {
    // Non-video items get a fixed label; for video a saved position wins over accumulated watch
    // time, e.g. position 0 with watchSeconds 125 gives 2 minutes 5 seconds.
    if (!isVideo) return "已查看"
    if (positionSeconds > 0) return "已看到 ${formatClock(positionSeconds)}"
    if (watchSeconds <= 0) return "已观看"
    if (watchSeconds < 60) return "已观看 ${watchSeconds} 秒"
    val m = watchSeconds / 60
    val s = watchSeconds % 60
    return "已观看 $m 分 $s 秒"
}

fun formatClock(totalSeconds: Long): String {
    val total = totalSeconds.coerceAtLeast(0L)
    val h = total / 3600
    val m = (total % 3600) / 60
    val s = total % 60
    // Hours appear only when nonzero: 3725 gives "1:02:05", 65 gives "1:05", and negative input
    // clamps to "0:00".
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}

fun formatMediaDuration(totalSeconds: Long): String {
    if (totalSeconds <= 0L) return ""
    // Leftover seconds are dropped above one minute: 3720 gives 1 hour 2 minutes, and 3600 gives
    // hours only.
    if (totalSeconds < 60L) return "${totalSeconds}秒"
    val h = totalSeconds / 3600L
    val m = (totalSeconds % 3600L) / 60L
    return if (h > 0L) {
        if (m > 0L) "${h}小时${m}分" else "${h}小时"
    } else {
        "${m}分"
    }
}

fun mediaIdToJsonValue(mediaId: String): Any {
    val normalized = mediaId.trim()
    // Digits that fit an Int become Int, larger ones Long, and anything else stays the trimmed
    // String, so the value serializes as a JSON number when it parses.
    return normalized.toIntOrNull() ?: normalized.toLongOrNull() ?: normalized
}

fun isIndexUpdatingBody(rawBody: String?): Boolean {
    val body = rawBody.orEmpty()
    // A blank body counts as still updating.
    if (body.isBlank()) return true
    return body.contains("\"updating\"", ignoreCase = true) ||
        body.contains("更新中")
}

fun parseIndexEtaSeconds(rawBody: String?): Int {
    val body = rawBody.orEmpty()
    val eta = Regex("\"etaSeconds\"\\s*:\\s*(\\d+)", RegexOption.IGNORE_CASE)
        .find(body)
        ?.groupValues
        ?.getOrNull(1)
        ?.toIntOrNull()
    // A missing, zero or unparseable ETA, including one too large for Int, falls back to 120
    // seconds.
    return eta?.takeIf { it > 0 } ?: 120
}

fun indexUpdatingMessage(etaSeconds: Int): String {
    // Rounds up to whole minutes with a floor of 1: 61 gives 2, and 0 gives 1.
    val minutes = ((etaSeconds + 59) / 60).coerceAtLeast(1)
    return "索引更新中，预计 $minutes 分钟完成，请稍后重试"
}

fun indexUpdatingException(rawBody: String?): IndexUpdatingException {
    val eta = parseIndexEtaSeconds(rawBody)
    return IndexUpdatingException(eta, indexUpdatingMessage(eta))
}

// Converts server timestamps to epoch millis (best-effort).
// Handles:
// - ISO-8601 with Z / offset
// - "yyyy-MM-dd HH:mm:ss" and "yyyy-MM-dd HH:mm" (device timezone)
fun parseTimestampToEpochMs(raw: String?): Long {
    // 0 stands for no timestamp, including the literal text "null".
    if (raw.isNullOrBlank()) return 0L
    val s = raw.trim()
    if (s.isEmpty() || s.equals("null", ignoreCase = true)) return 0L

    // ISO-8601
    val isoCandidates = listOf(
        "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
        "yyyy-MM-dd'T'HH:mm:ssXXX",
        "yyyy-MM-dd'T'HH:mm:ss'Z'",
        "yyyy-MM-dd'T'HH:mm:ss"
    )
    // Patterns are tried strictly in order and the first successful parse wins; the pattern
    // without a zone reads the device time zone.
    for (fmt in isoCandidates) {
        try {
            val parser = SimpleDateFormat(fmt, Locale.US).apply { isLenient = false }
            return parser.parse(s)?.time ?: continue
        } catch (_: Exception) {
        }
    }

    // Local "yyyy-MM-dd HH:mm" or "yyyy-MM-dd HH:mm:ss"
    val normalized = s.replace('T', ' ').substringBefore('+').substringBefore('Z').trim()
    if (normalized.isEmpty()) return 0L
    val localCandidates = listOf(
        "yyyy-MM-dd HH:mm:ss",
        "yyyy-MM-dd HH:mm",
        "yyyy/MM/dd HH:mm:ss",
        "yyyy/MM/dd HH:mm"
    )
    for (fmt in localCandidates) {
        try {
            // Lenient parsing rolls out-of-range fields over, e.g. month 13 becomes January of the
            // next year, and parse ignores trailing text such as fractional seconds.
            val parser = SimpleDateFormat(fmt, Locale.getDefault()).apply { isLenient = true }
            return parser.parse(normalized)?.time ?: continue
        } catch (_: Exception) {
        }
    }
    return 0L
}
