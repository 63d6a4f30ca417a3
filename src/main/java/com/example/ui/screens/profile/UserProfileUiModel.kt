/*
 * Immutable snapshot of the profile screen. Its defaults describe a placeholder non-admin user who
 * is not loading.
 */
package com.example.ui.screens.profile

data class UserProfileUiModel(
    val username: String = "暂无内容",
    val avatarUrl: String? = null,
    val role: String? = null,
    val isAdmin: Boolean = false,
    val isLoading: Boolean = false,
    val error: String? = null
)
