/*
 * Function object that returns null for any item it receives.
 */
package com.example.ui.screens.media

object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
