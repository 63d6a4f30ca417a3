package com.example.ui.screens.chat

private class ItemKeyAccessor(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * The index must fall within items; the key function sees the item, not its position.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
