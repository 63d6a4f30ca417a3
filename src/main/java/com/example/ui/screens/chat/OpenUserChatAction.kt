package com.example.ui.screens.chat

import com.example.data.AdminUser

/** Anonymous open-user-chat lambda for an [AdminUser] row. */
internal class OpenUserChatAction(
    private val viewModel: ChatSessionListViewModel,
    private val onNavigateToChatDetail: (userId: String, username: String, remark: String) -> Unit,
    private val user: AdminUser,
) : () -> Unit {
    override fun invoke() {
        // The picker is closed before navigating. A null remark becomes an empty string.
        viewModel.closeUserPicker()
        onNavigateToChatDetail(user.id, user.username, user.remark ?: "")
    }
}
