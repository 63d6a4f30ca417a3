package com.example.ui.screens.search

/**
 * Returns null for every index, so all rows share one content type.
 */
private class SearchHistoryItemContentType(private val items: List<String>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val keyword = items[index]
        return null
    }
}
