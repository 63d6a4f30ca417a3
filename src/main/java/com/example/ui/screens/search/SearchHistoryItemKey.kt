package com.example.ui.screens.search

/**
 * Looks up the item by index before calling key; index must be within items.
 */
private class SearchHistoryItemKey(private val key: (Int, String) -> Any, private val items: List<String>) :
    (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
