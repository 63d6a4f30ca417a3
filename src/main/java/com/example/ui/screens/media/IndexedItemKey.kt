package com.example.ui.screens.media

/**
 * Maps a grid index to the key of items[index]; an index outside items throws.
 */
class IndexedItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
