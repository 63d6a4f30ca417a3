package com.example.ui.screens.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.example.data.ChatSession

/** Anonymous items() itemContent block for the chat-session list. */
class SessionItemContent(
    private val items: List<ChatSession>,
    private val onNavigateToChatDetail: (String, String, String) -> Unit,
    private val uiState: State<ChatSessionListUiState>,
    private val sessionToDelete: MutableState<ChatSession?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index has to refer to the same list that items() was given.
        val session = items[index]
        val displayName = uiState.value.displayNameFor(session)
        // The action is rebuilt only when the callback or the session changes, and is reused
        // otherwise.
        val openSessionDetail = remember(onNavigateToChatDetail, session) {
            OpenSessionDetailAction(onNavigateToChatDetail, session)
        }
        // Keyed only on session, so a different sessionToDelete holder would not rebuild it.
        val requestDeleteSession = remember(session) {
            DeleteSessionAction(session, sessionToDelete)
        }
        ChatSessionListItem(
            session,
            displayName,
            openSessionDetail,
            requestDeleteSession,
        )
    }
}
