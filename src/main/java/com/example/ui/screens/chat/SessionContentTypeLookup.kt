package com.example.ui.screens.chat

import com.example.data.ChatSession

/** Anonymous session items() content-type lookup: applies [contentType] to the item at the given index. */
class SessionContentTypeLookup(
    private val contentType: (ChatSession) -> Any?,
    private val items: List<ChatSession>,
) : (Int) -> Any? {
    /**
     * The index must be within items. A null content type is allowed.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
