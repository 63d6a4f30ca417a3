package com.example.ui.screens.chat

private class ItemContentTypeAccessor(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Same shape as the key accessor; an index outside items throws instead of yielding a type.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
