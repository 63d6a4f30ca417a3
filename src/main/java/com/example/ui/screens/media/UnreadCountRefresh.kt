package com.example.ui.screens.media

import com.example.data.ChatRepository

/**
 * Suspends until the repository refresh returns, so call it from a coroutine.
 */
private suspend fun refreshUnreadCount(chatRepository: ChatRepository) {
    chatRepository.refreshUnreadCount()
}
