package com.example.ui.screens.admin

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.example.data.AdminUser
import com.example.data.getDisplayName
import com.example.ui.theme.cardSurfaceElevated
import com.example.ui.theme.goldLight
import com.example.ui.theme.goldPrimary
import com.example.ui.theme.textPrimary
import com.example.ui.theme.textSecondary

fun observeRefresh(
    owner: LifecycleOwner,
    model: UserManagementViewModel,
    disposableEffect: DisposableEffectScope
): DisposableEffectResult {
    // The event source is passed on as the owner, which is not always the owner registered above.
    val observer = LifecycleEventObserver { source, event ->
        onLifecycleEvent(model, source, event)
    }
    // Adding an observer replays lifecycle events up to the current state, so an owner that is
    // already resumed triggers a refresh immediately.
    owner.lifecycle.addObserver(observer)
    // The returned result must be handed back from DisposableEffect so the observer is removed
    // when the effect leaves composition or its keys change; otherwise a stale observer keeps
    // calling refreshUsers.
    return disposableEffect.onDispose { owner.lifecycle.removeObserver(observer) }
}

fun onLifecycleEvent(model: UserManagementViewModel, owner: LifecycleOwner, event: Lifecycle.Event) {
    // Only ON_RESUME triggers a reload, so returning to this screen refetches while other events
    // are ignored.
    if (event == Lifecycle.Event.ON_RESUME) model.refreshUsers()
}

private fun readSelectedUser(state: MutableState<AdminUser?>): AdminUser? { return state.value }
private fun readRemark(state: MutableState<String>): String { return state.value }
private fun isRemarkDialogShown(state: MutableState<Boolean>): Boolean { return state.value }
private fun setRemarkDialog(state: MutableState<Boolean>, value: Boolean) { state.value = value }

fun readText(state: MutableState<String>): String { return state.value }
fun readFloat(state: MutableFloatState): Float { return state.floatValue }
private fun readInt(state: MutableIntState): Int { return state.intValue }

private fun isSearchTextEnabled(state: MutableState<Boolean>): Boolean { return state.value }
private fun enableSearchText(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun isOtherDialogShown(state: MutableState<Boolean>): Boolean { return state.value }
private fun enableOtherDialog(state: MutableState<Boolean>, value: Boolean) { state.value = value }

fun showOtherDialog(state: MutableState<Boolean>) { enableOtherDialog(state, true) }

fun refreshUsers(model: UserManagementViewModel) { model.refreshUsers() }

// Shows a spinner while loading, otherwise the refresh icon
@Composable
fun RefreshIconContent(isLoading: State<Boolean>) {
    // Reading the State here rather than in the caller limits recomposition to this icon when
    // loading toggles.
    if (isLoading.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            color = goldLight,
            strokeWidth = 2.dp
        )
    } else {
        Icon(Icons.Default.Refresh, contentDescription = "\u5237\u65b0", tint = goldLight)
    }
}

fun updateSearchQuery(model: UserManagementViewModel, query: String) { model.updateSearchQuery(query) }

// Clear button, only shown while a search query is entered
@Composable
fun ClearSearchIcon(model: UserManagementViewModel, searchQuery: State<String>) {
    // The clear button disappears once clearSearch sets the query to the empty string.
    if (searchQuery.value.isNotEmpty()) {
        // Keyed on model so the same click lambda survives recompositions until the view model
        // instance changes.
        IconButton(onClick = remember(model) { { clearSearch(model) } }) {
            Icon(Icons.Default.Clear, contentDescription = null)
        }
    }
}

fun clearSearch(model: UserManagementViewModel) { model.updateSearchQuery("") }
fun loadUsers(model: UserManagementViewModel) { model.loadUsers() }

fun accountListContent(
    users: List<AdminUser>,
    model: UserManagementViewModel,
    listState: LazyListState,
    onUserAction: (AdminUser) -> Unit,
    textState: MutableState<String>,
    floatState: MutableFloatState,
    intState: MutableIntState,
    userList: SnapshotStateList<AdminUser>,
    firstState: MutableState<Boolean>,
    secondState: MutableState<Boolean>,
    scope: LazyListScope
) {
    scope.itemsIndexed(users, key = ::accountListKey) { index, user ->
        AccountListItem(
            index, user, model, listState, onUserAction, textState,
            floatState, intState, userList, firstState, secondState
        )
    }
}

/**
 * Keys must be unique within the list, and a duplicate id makes the lazy list throw; the index is
 * ignored so items keep their state when the list reorders.
 */
fun accountListKey(i: Int, user: AdminUser): Any { return user.id }

// Clears the selected user once the remark dialog is closed
fun onRemarkDialogChange(remarkDialog: MutableState<Boolean>, selectedUser: MutableState<AdminUser?>) {
    // Any false value clears the selection, so closing the dialog by any path drops the user it
    // was editing.
    if (!isRemarkDialogShown(remarkDialog)) selectedUser.value = null
}

@Composable
fun RemarkDialogContent(user: AdminUser, remark: MutableState<String>) {
    Column {
        Text(
            "\u4e3a\u7528\u6237\u3010" + getDisplayName(user) + "\u3011\u8bbe\u7f6e\u5907\u6ce8\u540d\uff1a",
            color = textSecondary,
            fontSize = 14.sp
        )
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value = readRemark(remark),
            onValueChange = remember { { text: String -> remark.value = text } },
            modifier = Modifier.fillMaxWidth().testTag("account_remark_input"),
            placeholder = { Text("备注名") },
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = textPrimary,
                unfocusedTextColor = textPrimary,
                focusedBorderColor = goldPrimary,
                unfocusedBorderColor = cardSurfaceElevated
            )
        )
    }
}
