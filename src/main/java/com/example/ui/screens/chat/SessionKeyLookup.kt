package com.example.ui.screens.chat

import com.example.data.ChatSession

/** Anonymous session items() key lookup: applies [key] to the item at the given index. */
class SessionKeyLookup(
    private val key: (ChatSession) -> Any,
    private val items: List<ChatSession>,
) : (Int) -> Any {
    /**
     * Throws if the index is outside items. Keys must be unique per session.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
