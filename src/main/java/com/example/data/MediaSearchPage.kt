package com.example.data

/** 服务端搜索一页结果。 */
data class MediaSearchPage(
    val files: List<MediaFileItem>,
    val hasMore: Boolean,
)
