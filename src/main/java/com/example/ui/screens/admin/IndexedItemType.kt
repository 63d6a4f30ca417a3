package com.example.ui.screens.admin

/**
 * An index outside items throws IndexOutOfBoundsException instead of returning null.
 */
class IndexedItemType(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Content type is always null; the lookup still checks the index
        items[index]
        return null
    }
}
