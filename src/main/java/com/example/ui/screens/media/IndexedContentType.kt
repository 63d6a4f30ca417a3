/*
 * Maps a grid index to the content type of items[index]; out-of-range indexes throw.
 */
package com.example.ui.screens.media

class IndexedContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
