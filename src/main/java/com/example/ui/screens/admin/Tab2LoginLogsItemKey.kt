package com.example.ui.screens.admin

// Maps a lazy list index to the key of the item at that index.
class Tab2LoginLogsItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * The index must lie within items, otherwise the list lookup throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
