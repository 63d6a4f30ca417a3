package com.example.ui.screens.media

/**
 * Maps a grid index to the key of items[index]; an index outside items throws.
 * Casts stay unchecked; the caller must pass a key function that fits the list.
 */
@Suppress("UNCHECKED_CAST")
class IndexedItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {
    constructor(key: (Any?) -> Any, items: List<Any?>) : this({ _: Int, item: Any? -> key(item) }, items)

    /**
     * Index must be within items, or the lookup throws.
     */
    override operator fun invoke(index: Int): Any = key(index, items[index])
}
