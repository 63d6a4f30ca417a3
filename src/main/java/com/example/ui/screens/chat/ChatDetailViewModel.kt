/*
 * Holds the state of a one-to-one chat screen and exposes it as a read-only StateFlow for the UI
 * to observe. The initial state comes from the constructor arguments. On init, an admin user gets
 * the partner's username and remark from AdminRepository, while any other user gets an admin
 * display name resolved for the partner. In both cases the messages are then loaded. Loading,
 * sending and deleting run in viewModelScope and write their results back by copying the current
 * state, and errorMessage stays set until clearError or the next load or send clears it.
 */
package com.example.ui.screens.chat

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.AdminDisplayNameResolver
import com.example.data.AdminRepository
import com.example.data.ChatMessage
import com.example.data.ChatRepository
import com.example.data.local.PrefManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Only the partner id is required; a blank username or remark is replaced when the initial state
 * is built.
 */
class ChatDetailViewModel(
    application: Application,
    private val initialPartnerId: String,
    private val initialPartnerUsername: String = "",
    private val initialPartnerRemark: String = ""
) : AndroidViewModel(application) {

    private val chatRepository = ChatRepository.getInstance(application)
    private val adminRepository = AdminRepository.getInstance(application)
    private val prefManager = PrefManager(application)

    // The current user counts as admin if either the cached role or the cached username is "admin".
    private val isCurrentUserAdmin =
        prefManager.getCachedRole().equals("admin", ignoreCase = true) ||
            prefManager.getCachedUsername().equals("admin", ignoreCase = true)

    private val _uiState = MutableStateFlow(
        ChatDetailUiState(
            partnerId = initialPartnerId,
            partnerUsername = initialPartnerUsername.ifBlank { "用户$initialPartnerId" },
            partnerRemark = initialPartnerRemark.ifBlank { null },
            isAdmin = isCurrentUserAdmin
        )
    )
    val uiState: StateFlow<ChatDetailUiState> = _uiState.asStateFlow()

    init {
        if (isCurrentUserAdmin) {
            // Looks the partner up by id first, then by username. This runs synchronously inside
            // init, and a blank username or null remark on the found user keeps the seeded value.
            val user = adminRepository.getUserById(initialPartnerId)
                ?: adminRepository.getUserById(initialPartnerUsername)
            if (user != null) {
                _uiState.value = _uiState.value.copy(
                    partnerUsername = user.username.ifBlank { _uiState.value.partnerUsername },
                    partnerRemark = user.remark ?: _uiState.value.partnerRemark
                )
            }
        } else {
            resolveAdminDisplayName()
        }
        loadMessages()
    }

    private fun resolveAdminDisplayName() {
        viewModelScope.launch {
            val state = _uiState.value
            // A failed Result and a thrown exception both turn into an empty list, so resolution
            // still falls through to the resolver fallbacks below.
            val usernames = runCatching {
                adminRepository.fetchUsers().getOrNull()
                    ?.filter { it.isAdmin }
                    ?.map { it.username }
                    ?: emptyList()
            }.getOrElse { emptyList() }

            val resolved = if (usernames.isNotEmpty()) {
                AdminDisplayNameResolver.refresh(usernames)
            } else {
                emptyMap()
            }

            // Tries the refreshed map with a case-insensitive key match, then displayNameFor, then
            // fallbackDisplayName. It uses the partnerUsername captured when the coroutine
            // started.
            val displayName = resolved.entries.firstOrNull {
                it.key.equals(state.partnerUsername, ignoreCase = true)
            }?.value
                ?: AdminDisplayNameResolver.displayNameFor(state.partnerUsername)
                ?: AdminDisplayNameResolver.fallbackDisplayName(state.partnerUsername)

            // Copies the latest state rather than the captured one, so messages or loading flags
            // written in the meantime are kept.
            _uiState.value = _uiState.value.copy(adminDisplayName = displayName)
        }
    }

    fun loadMessages() {
        val partnerId = _uiState.value.partnerId
        // A blank partner id skips the request entirely and leaves isLoading untouched.
        if (partnerId.isBlank()) return
        _uiState.value = _uiState.value.copy(isLoading = true, errorMessage = null)
        viewModelScope.launch {
            chatRepository.fetchMessages(partnerId)
                .onSuccess { messages ->
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        messages = messages
                    )
                }
                .onFailure { error ->
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        errorMessage = error.message ?: "加载聊天记录失败"
                    )
                }
        }
    }

    fun sendMessage(content: String, onSentSuccess: () -> Unit = {}) {
        val text = content.trim()
        // Input is trimmed first, so whitespace-only text returns early and neither sets isSending
        // nor calls the callback.
        if (text.isBlank()) return
        val partnerId = _uiState.value.partnerId
        _uiState.value = _uiState.value.copy(isSending = true, errorMessage = null)
        viewModelScope.launch {
            chatRepository.sendMessage(partnerId, text)
                .onSuccess { message ->
                    val current = _uiState.value.messages.toMutableList()
                    // Prepends the new message to a copy of the list, so the state receives a new
                    // list instead of a mutated one.
                    current.add(0, message)
                    _uiState.value = _uiState.value.copy(
                        isSending = false,
                        messages = current
                    )
                    // Called only on success, after the state already contains the new message.
                    onSentSuccess()
                }
                .onFailure { error ->
                    _uiState.value = _uiState.value.copy(
                        isSending = false,
                        errorMessage = error.message ?: "消息发送失败"
                    )
                }
        }
    }

    fun deleteMessage(message: ChatMessage, onDeleted: () -> Unit = {}) {
        // Messages from the partner are rejected with an error and never reach the repository.
        if (!message.isSelf) {
            _uiState.value = _uiState.value.copy(errorMessage = "只能删除自己发送的消息")
            return
        }
        viewModelScope.launch {
            chatRepository.deleteMessage(message.id)
            // Filters by id, so every local entry with that id is removed.
            val filtered = _uiState.value.messages.filterNot { it.id == message.id }
            _uiState.value = _uiState.value.copy(messages = filtered)
            onDeleted()
        }
    }

    fun clearError() {
        _uiState.value = _uiState.value.copy(errorMessage = null)
    }
}
