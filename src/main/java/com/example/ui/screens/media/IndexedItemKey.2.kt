package com.example.ui.screens.media

/**
 * Casts stay unchecked; the caller must pass a key function that fits the list.
 */
@Suppress("UNCHECKED_CAST")
private class IndexedItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<*>
) : (Int) -> Any {
    /**
     * Index must be within items, or the lookup throws.
     */
    override operator fun invoke(index: Int): Any = key(index, items[index])
}
