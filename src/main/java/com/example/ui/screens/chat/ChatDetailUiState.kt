/*
 * Immutable state for a chat detail screen that holds the partner's identity, the message list,
 * loading and sending flags and an error, and derives a header title from the partner fields.
 */
package com.example.ui.screens.chat

import com.example.data.ChatMessage
import com.example.data.resolvePartnerDisplayName

data class ChatDetailUiState(
    val partnerId: String = "",
    val partnerUsername: String = "",
    val partnerRemark: String? = null,
    val messages: List<ChatMessage> = emptyList(),
    val isLoading: Boolean = false,
    val isSending: Boolean = false,
    val errorMessage: String? = null,
    val isAdmin: Boolean = false,
    val adminDisplayName: String? = null
) {
    /**
     * Recomputed on every read from the current username, remark and admin fields, so a copy()
     * that changes any of them changes the title too.
     */
    val title: String
        get() = resolvePartnerDisplayName(
            username = partnerUsername,
            remark = partnerRemark,
            isAdmin = isAdmin,
            adminDisplayName = adminDisplayName
        )
}
