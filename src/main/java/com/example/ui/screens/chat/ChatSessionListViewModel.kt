/*
 * Keeps the chat session list screen's state in one StateFlow, filled from the chat and admin
 * repositories by coroutines in viewModelScope. Sessions load on creation, and for non-admin users
 * a second step then looks up admin display names. Opening the user picker loads the user list,
 * and deleting a session removes it from the local list only after the repository succeeds. Each
 * update copies the current state, so other fields are kept, and errorMessage and successMessage
 * stay set until clearMessages is called.
 */
package com.example.ui.screens.chat

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.AdminDisplayNameResolver
import com.example.data.AdminRepository
import com.example.data.ChatRepository
import com.example.data.ChatSession
import com.example.data.local.PrefManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ChatSessionListViewModel(application: Application) : AndroidViewModel(application) {

    private val chatRepository = ChatRepository.getInstance(application)
    private val adminRepository = AdminRepository.getInstance(application)
    private val prefManager = PrefManager(application)

    /**
     * isAdmin is true if either the cached role or the cached username equals "admin", ignoring
     * case; for example, role "user" with username "Admin" still counts as admin.
     */
    private val _uiState = MutableStateFlow(
        ChatSessionListUiState(
            currentUsername = prefManager.getCachedUsername().orEmpty(),
            isAdmin = prefManager.getCachedRole().equals("admin", ignoreCase = true) ||
                prefManager.getCachedUsername().equals("admin", ignoreCase = true)
        )
    )
    val uiState: StateFlow<ChatSessionListUiState> = _uiState.asStateFlow()

    init {
        loadSessions()
    }

    fun openUserPicker() {
        _uiState.value = _uiState.value.copy(isUserPickerVisible = true)
        loadUsers()
    }

    fun closeUserPicker() {
        _uiState.value = _uiState.value.copy(isUserPickerVisible = false)
    }

    fun loadUsers() {
        // A call made while a fetch is still running returns at once, so reopening the picker does
        // not start a second request.
        if (_uiState.value.isLoadingUsers) return
        _uiState.value = _uiState.value.copy(isLoadingUsers = true, errorMessage = null)
        viewModelScope.launch {
            adminRepository.fetchUsers()
                .onSuccess { users ->
                    _uiState.value = _uiState.value.copy(
                        isLoadingUsers = false,
                        users = users
                    )
                }
                .onFailure {
                    _uiState.value = _uiState.value.copy(
                        isLoadingUsers = false,
                        errorMessage = it.message ?: "加载用户列表失败"
                    )
                }
        }
    }

    /**
     * This method has no such guard, so each call starts another fetch and whichever finishes last
     * sets sessions.
     */
    fun loadSessions() {
        _uiState.value = _uiState.value.copy(isLoading = true, errorMessage = null)
        viewModelScope.launch {
            chatRepository.fetchSessions()
                .onSuccess { sessions ->
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        sessions = sessions
                    )
                    // Names are looked up only for non-admin users, after the sessions are stored,
                    // so the list can show before the names arrive.
                    if (!_uiState.value.isAdmin) {
                        resolveAdminDisplayNames(sessions)
                    }
                }
                .onFailure {
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        errorMessage = it.message ?: "加载会话列表失败"
                    )
                }
        }
    }

    // Prefers the admin usernames from the user list; falls back to the session usernames
    private suspend fun resolveAdminDisplayNames(sessions: List<ChatSession>) {
        // runCatching also catches an exception thrown by fetchUsers. A failure, a null result or
        // no admin users all give an empty list, which then falls back to the session usernames.
        val names = runCatching {
            adminRepository.fetchUsers().getOrNull()
                ?.filter { it.isAdmin }
                ?.map { it.username }
                .orEmpty()
        }.getOrDefault(emptyList()).ifEmpty {
            sessions.map { it.username }
        }
        // This is reached only when there are no admin users and no sessions, and then the state
        // is left unchanged.
        if (names.isEmpty()) return

        val resolved = AdminDisplayNameResolver.refresh(names)
        _uiState.value = _uiState.value.copy(
            adminDisplayNames = resolved.ifEmpty {
                sessions.associate {
                    it.username to AdminDisplayNameResolver.fallbackDisplayName(it.username)
                }
            }
        )
    }

    fun deleteSession(session: ChatSession, onSuccess: () -> Unit = {}) {
        _uiState.value = _uiState.value.copy(isDeleting = true, errorMessage = null)
        viewModelScope.launch {
            chatRepository.deleteSession(session.userId)
                .onSuccess {
                    // The filter runs on the current state when the delete finishes, matching by
                    // userId, so sessions loaded in the meantime are kept.
                    val remaining = _uiState.value.sessions.filterNot { it.userId == session.userId }
                    _uiState.value = _uiState.value.copy(
                        isDeleting = false,
                        sessions = remaining,
                        successMessage = "已删除会话"
                    )
                    // The callback runs only on success, after the state has been updated.
                    onSuccess()
                }
                .onFailure {
                    _uiState.value = _uiState.value.copy(
                        isDeleting = false,
                        errorMessage = it.message ?: "删除会话失败"
                    )
                }
        }
    }

    fun clearMessages() {
        _uiState.value = _uiState.value.copy(errorMessage = null, successMessage = null)
    }
}
