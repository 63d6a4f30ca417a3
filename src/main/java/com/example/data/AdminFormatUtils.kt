/*
 * Turns server time and duration values into display text. Every time formatter goes through
 * parseTimestamp, so any value it cannot read (result 0) falls back to the raw text, an empty
 * string or a placeholder instead of a date.
 */
package com.example.data

import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/** 管理端时间、时长文本的解析与格式化。 */
object AdminFormatUtils {

    private const val NO_CONTENT = "暂无内容"

    /** 时间文本转毫秒时间戳（仅用于排序）：ISO-8601、"yyyy-MM-dd HH:mm:ss" 或秒/毫秒数字；无法解析为 0 */
    fun parseTimestamp(raw: String?): Long {
        val text = raw?.trim().orEmpty()
        if (text.isEmpty()) return 0L
        // Numbers below 100,000,000,000 are taken as seconds: 1700000000 becomes 1700000000000 ms,
        // while 1700000000000 stays as milliseconds.
        text.toLongOrNull()?.let { return if (it < 100_000_000_000L) it * 1000 else it }
        // Replacing the space lets "yyyy-MM-dd HH:mm:ss" text parse as ISO; the offset form is
        // tried first, and text without an offset fails here and falls to the next step.
        runCatching { return OffsetDateTime.parse(text.replace(' ', 'T')).toInstant().toEpochMilli() }
        runCatching {
            // Text without an offset is read as local time in the device time zone.
            return LocalDateTime.parse(text.replace(' ', 'T')).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        }
        // Unparsable text gives 0, and so does the number 0; callers treat 0 as missing.
        return 0L
    }

    /** 本地时间 "yyyy-MM-dd HH:mm:ss"；无法解析时原样返回（缺失为空串） */
    fun rawDateTime(raw: String?): String = format(raw, "yyyy-MM-dd HH:mm:ss") ?: raw?.trim().orEmpty()

    /** 本地时间 "yyyy-MM-dd HH:mm"；缺失为「暂无内容」 */
    fun formatDateTime(raw: String?): String =
        format(raw, "yyyy-MM-dd HH:mm") ?: raw?.trim()?.takeIf { it.isNotEmpty() } ?: NO_CONTENT

    /** 相对时间（刚刚 / N 分钟前 / N 小时前 / N 天前，更早为日期）；缺失为空串 */
    fun formatRelativeTime(raw: String?): String {
        val ms = parseTimestamp(raw)
        if (ms <= 0L) return raw?.trim().orEmpty()
        // A time in the future counts as 0 minutes, i.e. 刚刚; integer division makes 90 minutes ago
        // read 1 小时前.
        val minutes = (System.currentTimeMillis() - ms).coerceAtLeast(0L) / 60_000L
        return when {
            minutes < 1 -> "刚刚"
            minutes < 60 -> "$minutes 分钟前"
            minutes < 24 * 60 -> "${minutes / 60} 小时前"
            // From 30 days on, the absolute date from formatDateTime is shown instead.
            minutes < 30 * 24 * 60 -> "${minutes / (24 * 60)} 天前"
            else -> formatDateTime(raw)
        }
    }

    /** 观看时长（接口给秒数，可能是数字或文本）："m:ss" / "h:mm:ss"；缺失为空串 */
    fun formatDuration(raw: Any?): String {
        if (raw == null || raw == JSONObject.NULL) return ""
        // Numbers are truncated to whole seconds, and text like "12.7" reads as 12; any other text
        // is returned trimmed as it is.
        val seconds = (raw as? Number)?.toLong() ?: raw.toString().trim().toDoubleOrNull()?.toLong()
            ?: return raw.toString().trim()
        val s = seconds.coerceAtLeast(0L)
        // E.g. 3725 s gives 1:02:05 and 125 s gives 2:05; a negative value is clamped to 0:00.
        return if (s >= 3600) String.format(Locale.US, "%d:%02d:%02d", s / 3600, s % 3600 / 60, s % 60)
        else String.format(Locale.US, "%d:%02d", s / 60, s % 60)
    }

    private fun format(raw: String?, pattern: String): String? {
        val ms = parseTimestamp(raw)
        // A fresh SimpleDateFormat per call means no formatter instance is shared between threads;
        // the default locale and time zone apply.
        return if (ms > 0L) SimpleDateFormat(pattern, Locale.getDefault()).format(Date(ms)) else null
    }
}
