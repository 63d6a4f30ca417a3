package com.example.ui.screens.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.example.data.ChatMessage

private class MessageItemContent(
    private val items: List<ChatMessage>,
    private val messageActionTarget: MutableState<ChatMessage?>
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val message = items[index]
        // The lambda captures this row's message, so a long press always targets the bubble
        // pressed, even if items changes later.
        MessageBubbleItem(
            message = message,
            onBubbleLongClick = { messageActionTarget.value = message }
        )
    }
}
