package com.example.ui.screens.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.example.data.AdminUser
import com.example.data.getDisplayName

/** Anonymous items() itemContent block for the user-picker list. */
class UserItemContent(
    private val items: List<AdminUser>,
    private val viewModel: ChatSessionListViewModel,
    private val onNavigateToChatDetail: (String, String, String) -> Unit,
    private val uiState: State<ChatSessionListUiState>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val user = items[index]
        val currentUsername = uiState.value.currentUsername
        // A blank current username never matches, so no row counts as self. Names are compared
        // ignoring case.
        val isSelf = currentUsername.isNotBlank() && user.username.equals(currentUsername, ignoreCase = true)
        val displayName = if (isSelf) "自己" else user.getDisplayName()
        // The signed-in user's own row is shown but not selectable
        val isEnabled = !isSelf
        // The action is rebuilt only when the view model, the callback or the user changes.
        val openUserChat = remember(viewModel, onNavigateToChatDetail, user) {
            OpenUserChatAction(viewModel, onNavigateToChatDetail, user)
        }
        UserPickerRow(
            displayName,
            isEnabled,
            openUserChat,
        )
    }
}
