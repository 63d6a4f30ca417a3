package com.example.ui.screens.search

import com.example.data.MediaFileItem

/**
 * Returns null for every index, so all rows share one content type.
 */
private class SearchResultItemContentType(private val items: List<MediaFileItem>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return null
    }
}
