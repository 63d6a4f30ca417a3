package com.example.ui.screens.admin

class IndexedItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Turns an (index, item) key function into an index-only lookup; a bad index throws.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
