/*
 * Lists the search tabs, each pairing a display label with the media type it filters on and that
 * type's API string. ALL has null for both.
 */
package com.example.ui.screens.search

import com.example.data.MediaType

enum class SearchFilter(val label: String, val apiType: String?, val mediaType: MediaType?) {
    ALL("全部",  null,                  null),
    VIDEO("视频", MediaType.VIDEO.apiType, MediaType.VIDEO),
    IMAGE("照片", MediaType.IMAGE.apiType, MediaType.IMAGE),
    TEXT("小说",  MediaType.TEXT.apiType,  MediaType.TEXT),
    GIF("动图",  MediaType.GIF.apiType,   MediaType.GIF);

    /**
     * The lowercase enum name, so VIDEO gives "video".
     */
    val tag get() = name.lowercase()
}
