/*
 * Maps an index to its list item's key; out-of-range indices throw.
 */
package com.example.ui.screens.media.viewers

class ItemKeyProvider(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
