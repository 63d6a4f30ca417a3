/*
 * Three display levels, each with a stored key and a label; the flags derive from the constant:
 * only QUALITY allows network thumbnails and prefetch, and all but MINIMAL allow cached
 * thumbnails.
 */
package com.example.data.local

/**
 * App 内三档显示模式。
 *
 * - QUALITY：允许网络缩略图、缓存缩略图与预下载。
 * - BALANCED：仅允许缓存缩略图。
 * - MINIMAL：纯文字卡片，不显示缩略图。
 */
enum class DisplayMode(val key: String, val label: String) {
    QUALITY("quality", "纯享"),
    BALANCED("balanced", "均衡"),
    MINIMAL("minimal", "极简");

    /** 是否允许抓网络缩略图（仅纯享模式）。 */
    val allowsNetworkThumbnail: Boolean get() = this == QUALITY

    /** 是否允许读取缓存显示缩略图（极简模式关闭，纯文字展示）。 */
    val allowsCachedThumbnail: Boolean get() = this != MINIMAL

    /** 是否启用预下载：仅纯享模式。 */
    val allowsPrefetch: Boolean get() = this == QUALITY
}
