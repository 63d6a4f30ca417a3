/*
 * Key function that returns null for every item, whatever is passed.
 */
package com.example.ui.screens.media

object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
