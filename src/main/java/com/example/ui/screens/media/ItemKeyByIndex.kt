/*
 * Resolves an index to its item, then applies the key function.
 */
package com.example.ui.screens.media

class ItemKeyByIndex(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
