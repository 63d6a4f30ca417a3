package com.example.ui.screens.media

/**
 * A key function that returns null for every item.
 */
object NoItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
