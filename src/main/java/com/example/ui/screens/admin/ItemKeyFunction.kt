package com.example.ui.screens.admin

/**
 * Adapts a per-item key function to the index-based form. Index must be within items.
 */
class ItemKeyFunction(
    val key: (Any?) -> Any?,
    val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
