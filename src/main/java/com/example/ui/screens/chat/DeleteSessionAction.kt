package com.example.ui.screens.chat

import androidx.compose.runtime.MutableState

import com.example.data.ChatSession

/** Anonymous delete-session-dialog lambda for a [ChatSession] row. */
internal class DeleteSessionAction(
    private val session: ChatSession,
    private val sessionToDelete: MutableState<ChatSession?>,
) : () -> Unit {
    override fun invoke() {
        // This only marks which session is pending deletion; nothing is deleted here.
        sessionToDelete.value = session
    }
}
