/*
 * Login screen states: idle, loading, success, or an error with message and optional detail.
 */
package com.example.ui.screens.login

sealed class LoginUiState {
    data object Idle : LoginUiState()
    data object Loading : LoginUiState()
    data object Success : LoginUiState()
    data class Error(val message: String, val detail: String? = null) : LoginUiState()
}
