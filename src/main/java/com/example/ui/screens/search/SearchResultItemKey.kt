package com.example.ui.screens.search

import com.example.data.MediaFileItem

/**
 * Looks up the item by index before calling key; index must be within items.
 */
private class SearchResultItemKey(
    private val key: (Int, MediaFileItem) -> Any,
    private val items: List<MediaFileItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
