package com.example.ui.screens.chat

import com.example.data.ChatSession

/** Anonymous navigate-to-chat-detail lambda for a [ChatSession] row. */
internal class OpenSessionDetailAction(
    private val onNavigateToChatDetail: (userId: String, username: String, remark: String) -> Unit,
    private val session: ChatSession,
) : () -> Unit {
    /**
     * A null remark is passed as an empty string, because the callback only takes non-null
     * strings.
     */
    override fun invoke() = onNavigateToChatDetail(
        session.userId,
        session.username,
        session.remark ?: "",
    )
}
