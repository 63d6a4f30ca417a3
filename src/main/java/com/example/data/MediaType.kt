/*
 * Each entry pairs the type string used with the API with a display title and a root name;
 * fromApiType maps server types and file extensions back to an entry and falls back to VIDEO.
 */
package com.example.data

enum class MediaType(
    val apiType: String,
    val title: String,
    val rootName: String,
) {
    VIDEO("video", "视频区", "视频"),
    IMAGE("image", "照片区", "照片"),
    TEXT("text", "小说区", "小说"),
    GIF("gif", "GIF 动图区", "动图"),
    ;

    val serverType: String
        get() = when (this) {
            TEXT -> "txt"
            else -> apiType
        }

    companion object {
        /**
         * Input is trimmed and lowercased first, so " TXT " reaches TEXT through the alias list,
         * while an unrecognised value such as "pdf" becomes VIDEO.
         */
        fun fromApiType(type: String): MediaType {
            val normalized = type.trim().lowercase()
            return entries.firstOrNull { it.apiType.equals(normalized, ignoreCase = true) }
                ?: when (normalized) {
                    "text", "novel", "txt", "md", "epub" -> TEXT
                    "image", "jpg", "jpeg", "png", "gif", "bmp", "webp", "tif", "tiff", "avif", "heic", "heif" ->
                        if (normalized == "gif") GIF else IMAGE
                    "video", "mp4", "m4v", "mov", "mkv", "webm", "avi", "ts", "flv", "wmv", "rm", "rmvb", "3gp" -> VIDEO
                    else -> VIDEO
                }
        }
    }
}
