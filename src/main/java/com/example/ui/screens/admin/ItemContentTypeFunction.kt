package com.example.ui.screens.admin

/**
 * Adapts a per-item content-type function to index lookup. Index must be within items.
 */
class ItemContentTypeFunction(
    val contentType: (Any?) -> Any?,
    val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
