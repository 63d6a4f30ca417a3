package com.example.ui.screens.chat

/**
 * Ignores the item and always yields null, so no item gets an explicit key.
 */
private val DefaultItemKey: (Any?) -> Nothing? = {
    null
}
