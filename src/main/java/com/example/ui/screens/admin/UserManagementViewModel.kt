/*
 * Backs an admin user-management screen: it fetches users through AdminRepository and publishes
 * the outcome as a UiState flow, alongside flags for refreshing and creating and a search query
 * string. Creating or deleting a user, and editing a remark, end by calling refreshUsers, so the
 * list is re-fetched rather than patched. A remark edit also patches the cached list first. Card
 * order lives separately in PrefManager and is read and written on the IO dispatcher, and all work
 * runs in viewModelScope.
 */
package com.example.ui.screens.admin

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.AdminRepository
import com.example.data.AdminUser
import com.example.data.displayName
import com.example.data.local.PrefManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class UserManagementViewModel(application: Application) : AndroidViewModel(application) {
    private val adminRepository = AdminRepository.getInstance(application)
    private val prefManager = PrefManager(application)

    private val _uiState = MutableStateFlow<UserListUiState>(UserListUiState.Loading)
    val uiState: StateFlow<UserListUiState> = _uiState.asStateFlow()

    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing: StateFlow<Boolean> = _isRefreshing.asStateFlow()

    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    init {
        // The first fetch starts on construction, so the state moves from Loading to Empty,
        // Success or Error without any call from the screen.
        loadUsers()
    }

    fun updateSearchQuery(query: String) {
        // The query is only stored here; no filtering of the user list against it happens in this
        // class.
        _searchQuery.value = query
    }

    suspend fun loadUserCardOrder(): List<String> = withContext(Dispatchers.IO) {
        // Any exception while reading the preferences yields an empty list, which the caller sees
        // the same as having no saved order.
        runCatching { prefManager.getAdminUserOrder() }.getOrDefault(emptyList())
    }

    fun saveUserCardOrder(userIds: List<String>) {
        // An empty list is ignored, so an earlier saved order is never overwritten with nothing.
        if (userIds.isEmpty()) return
        viewModelScope.launch(Dispatchers.IO) {
            // A failed write is only logged and the caller is not told.
            runCatching { prefManager.saveAdminUserOrder(userIds) }
                .onFailure { error ->
                    Log.w("UserManagementViewModel", "保存用户卡片顺序失败: ${error.message}")
                }
        }
    }

    private val _isCreating = MutableStateFlow(false)
    val isCreating: StateFlow<Boolean> = _isCreating.asStateFlow()

    fun createUser(username: String, password: String, remark: String, onResult: (Boolean, String) -> Unit) {
        // While a creation is in flight, further calls return at once, so a double tap cannot send
        // two create requests.
        if (_isCreating.value) return

        _isCreating.value = true
        viewModelScope.launch {
            adminRepository.createUser(username, password, remark)
                .onSuccess {
                    Log.d("UserManagementViewModel", "createUser succeeded: $username")
                    // refreshUsers launches its own coroutine, so onResult runs before the
                    // refreshed list has arrived.
                    refreshUsers()
                    onResult(true, "账号已创建，可直接登录使用")
                }
                .onFailure { error ->
                    Log.e("UserManagementViewModel", "createUser failed: ${error.message}", error)
                    onResult(false, error.message ?: "创建用户失败")
                }
            // The flag is cleared after either branch has run, which re-enables creation whether
            // the request succeeded or failed.
            _isCreating.value = false
        }
    }

    fun loadUsers() {
        // Loading is set synchronously and replaces any list on screen, unlike refreshUsers, which
        // keeps the current list and only toggles isRefreshing.
        _uiState.value = UserListUiState.Loading
        viewModelScope.launch {
            adminRepository.fetchUsers()
                .onSuccess { users ->
                    Log.d("UserManagementViewModel", "loadUsers success, count=${users.size}")
                    users.forEach { user ->
                        Log.d("UserManagementViewModel", "User in list: username=${user.username}, remark=${user.remark}, displayName=${user.displayName}")
                    }
                    // An empty result maps to Empty rather than to Success with an empty list.
                    if (users.isEmpty()) {
                        _uiState.value = UserListUiState.Empty
                    } else {
                        _uiState.value = UserListUiState.Success(users)
                    }
                }
                .onFailure { error ->
                    Log.e("UserManagementViewModel", "loadUsers failure: ${error.message}", error)
                    _uiState.value = UserListUiState.Error(error.message ?: "加载失败，请重试")
                }
        }
    }

    fun refreshUsers() {
        // Overlapping refreshes each launch a separate fetch: the last to finish decides the
        // state, while the first to finish already clears this flag.
        _isRefreshing.value = true
        viewModelScope.launch {
            adminRepository.fetchUsers()
                .onSuccess { users ->
                    Log.d("UserManagementViewModel", "refreshUsers success, count=${users.size}")
                    users.forEach { user ->
                        Log.d("UserManagementViewModel", "User in list: username=${user.username}, remark=${user.remark}, displayName=${user.displayName}")
                    }
                    if (users.isEmpty()) {
                        _uiState.value = UserListUiState.Empty
                    } else {
                        _uiState.value = UserListUiState.Success(users)
                    }
                }
                .onFailure { error ->
                    Log.e("UserManagementViewModel", "refreshUsers failure: ${error.message}", error)
                    // On failure the previously shown list is replaced by Error, even though this
                    // is only a refresh.
                    _uiState.value = UserListUiState.Error(error.message ?: "加载失败，请重试")
                }
            _isRefreshing.value = false
        }
    }

    /** 删除用户；成功后刷新列表 */
    fun deleteUser(userId: String) {
        viewModelScope.launch {
            adminRepository.deleteUser(userId)
                .onSuccess { summary ->
                    Log.d("UserManagementViewModel", "deleteUser succeeded for $userId: $summary")
                    // A failed delete is only logged, so the list stays unchanged and the caller
                    // gets no result.
                    refreshUsers()
                }
                .onFailure { error ->
                    Log.e("UserManagementViewModel", "deleteUser failed for $userId: ${error.message}", error)
                }
        }
    }

    /** 设置子钱包密码；空字符串删除密码锁 */
    fun updateSubWalletPassword(userId: String, password: String) {
        viewModelScope.launch {
            // The outcome is only logged, and the list is not refreshed afterwards.
            adminRepository.updateSubWalletPassword(userId, password)
                .onSuccess { Log.d("UserManagementViewModel", "updateSubWalletPassword succeeded for $userId") }
                .onFailure { error ->
                    Log.e("UserManagementViewModel", "updateSubWalletPassword failed for $userId: ${error.message}", error)
                }
        }
    }

    fun updateUserRemark(userId: String, remark: String, onResult: (Boolean, String) -> Unit) {
        // 立即更新本地列表，让卡片立刻显示新备注
        val userSnapshot = _uiState.value
        // The immediate local edit happens only while a list is shown; in Loading, Empty or Error
        // only the server call is made.
        if (userSnapshot is UserListUiState.Success) {
            val updated = userSnapshot.users.map { user ->
                when {
                    // A user matches by id or by username, exactly or ignoring case, so a userId
                    // of "Alice" also updates the user named "alice". A blank remark such as "  "
                    // is stored as null, which clears it.
                    user.id == userId ||
                        user.username == userId ||
                        user.id.equals(userId, ignoreCase = true) ||
                        user.username.equals(userId, ignoreCase = true) ->
                        user.copy(remark = remark.trim().ifBlank { null })
                    else -> user
                }
            }
            _uiState.value = UserListUiState.Success(users = updated)
        }

        viewModelScope.launch {
            // The trimmed text is sent, so a blank remark goes to the server as an empty string,
            // not as null.
            adminRepository.updateUserRemark(userId, remark.trim())
                .onSuccess {
                    Log.d("UserManagementViewModel", "updateUserRemark succeeded for $userId, refreshing user list...")
                    refreshUsers()
                    onResult(true, "备注更新成功")
                }
                .onFailure { error ->
                    Log.e("UserManagementViewModel", "updateUserRemark failed for $userId: ${error.message}", error)
                    // The list is refreshed on failure too, so the local edit is replaced by the
                    // server's data.
                    refreshUsers()
                    onResult(false, error.message ?: "修改备注失败")
                }
        }
    }
}
