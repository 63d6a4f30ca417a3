package com.example.ui.screens.admin

import androidx.compose.runtime.MutableState
import com.example.data.AdminUser

internal class EditUserAction(
    private val user: AdminUser,
    private val editingUserState: MutableState<AdminUser?>,
    private val editingRemarkTextState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        editingUserState.value = user
        // A null remark opens the editor with empty text rather than null.
        editingRemarkTextState.value = user.remark.orEmpty()
    }
}
