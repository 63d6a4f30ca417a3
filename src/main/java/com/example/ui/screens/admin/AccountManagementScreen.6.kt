package com.example.ui.screens.admin

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.example.data.AdminUser

// Small state readers and writers used by the screen and its dialog, plus wrappers that re-invoke
// the screen, dialog and user item card with the same arguments.
private fun readUiState(state: State<UserListUiState>): UserListUiState = state.value

/**
 * Reading value during composition makes the caller recompose when the flag changes.
 */
private fun readVisibleFlag(state: State<Boolean>): Boolean = state.value

private fun readQuery(state: State<String>): String = state.value

@Composable
fun accountManagementScreenRestart(model: UserManagementViewModel, onBack: () -> Unit, onSelectUser: (String) -> Unit, modifier: Modifier) {
    AccountManagementScreen(
        model,
        onBack,
        onSelectUser,
        modifier
    )
}

fun writeSelectedUser(state: MutableState<AdminUser?>, value: AdminUser?) {
    state.value = value
}

@Composable
fun createUserDialogRestart(isCreating: Boolean, onDismiss: () -> Unit, onConfirm: (String, String, String) -> Unit) {
    // Arguments are positional, so keep CreateUserDialog's parameter order.
    CreateUserDialog(
        isCreating,
        onDismiss,
        onConfirm
    )
}

private fun readDialogFlag(state: State<Boolean>): Boolean = state.value

/**
 * The state allows null, but this writer only ever stores a non-null String.
 */
fun writeDraftName(state: MutableState<String?>, value: String) {
    state.value = value
}

private fun writeDialogText1(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Same rule as the name writer: only non-null text is stored.
 */
fun writeDraftEmail(state: MutableState<String?>, value: String) {
    state.value = value
}

private fun writeDialogText2(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * floatValue stores the primitive without boxing.
 */
fun writeFloatValue(state: MutableFloatState, value: Float) {
    state.floatValue = value
}

fun writeIntValue(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun writeDialogText3(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeDialogText4(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeDialogText5(state: MutableState<String>, value: String) {
    state.value = value
}

@Composable
fun userItemCardRestart(user: AdminUser, onClick: () -> Unit, onDelete: () -> Unit, modifier: Modifier, isSelected: Boolean) {
    // Arguments are positional and onClick and onDelete share the type () -> Unit, so swapping
    // them still compiles but swaps the actions. Keep UserItemCard's parameter order.
    UserItemCard(
        user,
        onClick,
        onDelete,
        modifier,
        isSelected
    )
}
