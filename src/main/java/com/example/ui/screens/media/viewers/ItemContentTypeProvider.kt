/*
 * Maps an index to its list item's content type through the given lambda.
 */
package com.example.ui.screens.media.viewers

class ItemContentTypeProvider(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
