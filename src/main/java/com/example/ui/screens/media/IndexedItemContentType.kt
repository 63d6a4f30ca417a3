/*
 * Maps a list index to a content type, which is always null.
 */
package com.example.ui.screens.media

private class IndexedItemContentType(
    private val items: List<*>
) : (Int) -> Any? {
    /**
     * The index must lie within the bounds of items, or the lookup throws.
     */
    override operator fun invoke(index: Int): Any? = items[index]?.let { null }
}
