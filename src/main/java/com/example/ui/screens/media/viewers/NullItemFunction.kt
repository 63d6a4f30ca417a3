/*
 * Shared function object that ignores its argument and always returns null.
 */
package com.example.ui.screens.media.viewers

object NullItemFunction : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
