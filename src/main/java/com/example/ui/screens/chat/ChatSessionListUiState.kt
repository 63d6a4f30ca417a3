/*
 * Immutable state for a chat session list screen, with loading and deletion flags, messages, a
 * user picker and its users, and the viewer's admin status and name lookups.
 */
package com.example.ui.screens.chat

import com.example.data.AdminUser
import com.example.data.ChatSession

data class ChatSessionListUiState(
    val sessions: List<ChatSession> = emptyList(),
    val isLoading: Boolean = false,
    val isDeleting: Boolean = false,
    val errorMessage: String? = null,
    val successMessage: String? = null,
    val isUserPickerVisible: Boolean = false,
    val users: List<AdminUser> = emptyList(),
    val isLoadingUsers: Boolean = false,
    val currentUsername: String = "",
    val isAdmin: Boolean = false,
    /** Map from username → admin display name */
    val adminDisplayNames: Map<String, String> = emptyMap()
) {
    /**
     * Looks up the session's username in adminDisplayNames; an unknown username passes null on to
     * getDisplayNameFor.
     */
    fun displayNameFor(session: ChatSession): String =
        session.getDisplayNameFor(isAdmin, adminDisplayNames[session.username])
}
