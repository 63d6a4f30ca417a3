package com.example.ui.screens.admin

import com.example.data.AdminUser

/**
 * Click callback bound to one user; only its id is passed on.
 */
internal class NavigateToUserDetailAction(
    private val onNavigateToUserDetail: (String) -> Unit,
    private val user: AdminUser,
) : () -> Unit {
    override fun invoke() {
        onNavigateToUserDetail(user.id)
    }
}
