package com.example.ui.screens.admin

// Maps a lazy list index to the content type of the item at that index.
class Tab2LoginLogsItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * As with the key, an index outside items makes the lookup throw.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
