/*
 * Backs an admin screen that shows and manages one user, identified by `userId`, through read-only
 * StateFlows that mirror private MutableStateFlows. Construction loads the user record and the
 * login logs. Tab selection then loads each tab's data lazily, and only while that tab's state is
 * still Idle. Every loader sets Loading first, then launches in `viewModelScope` and maps the
 * repository's Result to Empty, Success or Error. Remark edits, deletion and password reset share
 * the `isOperating` flag and report back through caller-supplied callbacks.
 */
package com.example.ui.screens.admin

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.AdminFavoriteLog
import com.example.data.AdminLoginLog
import com.example.data.AdminMediaLog
import com.example.data.AdminRepository
import com.example.data.AdminSearchLog
import com.example.data.AdminUser
import com.example.data.UserDevice
import com.example.data.aggregateUserDevices
import com.example.data.getDisplayName
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 单用户全维度管理详情 ViewModel
 */
class UserDetailViewModel(application: Application, val userId: String) : AndroidViewModel(application) {

    /**
     * `getUserById` is called outside coroutines as an immediate lookup, while the fetch calls run
     * inside `viewModelScope.launch`.
     */
    private val adminRepository = AdminRepository.getInstance(application)

    // 基础信息数据
    private val _userInfo = MutableStateFlow<AdminUser?>(null)
    val userInfo: StateFlow<AdminUser?> = _userInfo.asStateFlow()

    // 登录快照（设备 / IP / 登录时间）与归属地
    private val _loginProfile = MutableStateFlow(UserLoginProfile())
    /**
     * Rebuilt only when `loadLoginLogs` succeeds with a non-empty list, so it keeps its default
     * value or its last value otherwise.
     */
    val loginProfile: StateFlow<UserLoginProfile> = _loginProfile.asStateFlow()

    // 当前 TAB 索引
    private val _selectedTabIndex = MutableStateFlow(0)
    val selectedTabIndex: StateFlow<Int> = _selectedTabIndex.asStateFlow()

    // 各类日志状态
    private val _loginLogsState = MutableStateFlow<LogTabUiState<AdminLoginLog>>(LogTabUiState.Idle)
    val loginLogsState: StateFlow<LogTabUiState<AdminLoginLog>> = _loginLogsState.asStateFlow()

    private val _mediaLogsState = MutableStateFlow<LogTabUiState<AdminMediaLog>>(LogTabUiState.Idle)
    val mediaLogsState: StateFlow<LogTabUiState<AdminMediaLog>> = _mediaLogsState.asStateFlow()

    private val _favoriteLogsState = MutableStateFlow<LogTabUiState<AdminFavoriteLog>>(LogTabUiState.Idle)
    val favoriteLogsState: StateFlow<LogTabUiState<AdminFavoriteLog>> = _favoriteLogsState.asStateFlow()

    private val _searchLogsState = MutableStateFlow<LogTabUiState<AdminSearchLog>>(LogTabUiState.Idle)
    val searchLogsState: StateFlow<LogTabUiState<AdminSearchLog>> = _searchLogsState.asStateFlow()

    // 设备聚合状态
    private val _devicesState = MutableStateFlow<LogTabUiState<UserDevice>>(LogTabUiState.Idle)
    /**
     * Filled from login logs by `loadDevices`, not from a separate device source.
     */
    val devicesState: StateFlow<LogTabUiState<UserDevice>> = _devicesState.asStateFlow()

    // 最近一条登录日志
    private val _latestLoginLog = MutableStateFlow<AdminLoginLog?>(null)
    /**
     * Set to the first element of a successful, non-empty login log list and left unchanged on
     * empty or failed loads.
     */
    val latestLoginLog: StateFlow<AdminLoginLog?> = _latestLoginLog.asStateFlow()

    // 操作中 loading
    private val _isOperating = MutableStateFlow(false)
    /**
     * Raised at the start of each of the three mutating operations and cleared in both the success
     * and failure branches.
     */
    val isOperating: StateFlow<Boolean> = _isOperating.asStateFlow()

    /**
     * Login logs load here even though tab 0 is selected first, so `loginProfile` is ready at
     * once, and opening tab 2 later finds a non-Idle state and skips the request.
     */
    init {
        // 加载基础信息与登录日志
        loadBasicInfo()
        loadLoginLogs()
    }

    /**
     * 加载基础信息
     */
    fun loadBasicInfo() {
        // Synchronous lookup so the screen has a user before the network returns.
        val cachedUser = adminRepository.getUserById(userId)
        
        if (cachedUser != null) {
            _userInfo.value = cachedUser
            Log.d("UserDetailViewModel", "loadBasicInfo: cached user=${cachedUser.username}, remark=${cachedUser.remark}, displayName=${cachedUser.getDisplayName()}")
        } else {
            // Placeholder built from the id alone so `userInfo` is never null after this call; the
            // boolean argument is true when `userId` equals "admin" in any letter case, e.g.
            // "Admin".
            val fallbackUser = AdminUser(
                userId,
                userId,
                "User",
                userId.equals("admin", ignoreCase = true),
                "暂无内容"
            )
            _userInfo.value = fallbackUser
        }
        
        // Always fetch from API as well
        viewModelScope.launch {
            // Runs on every call, even with a cached user; a failed fetch is ignored and leaves
            // the cached or placeholder value in place.
            val usersResult = adminRepository.fetchUsers()
            usersResult.onSuccess { users ->
                // Look up by ID or username
                val freshUser = adminRepository.getUserById(userId) ?: users.firstOrNull { 
                    it.id == userId || it.username == userId || 
                    it.id.equals(userId, ignoreCase = true) || it.username.equals(userId, ignoreCase = true)
                }
                if (freshUser != null) {
                    _userInfo.value = freshUser
                    Log.d("UserDetailViewModel", "loadBasicInfo: fresh user from API=${freshUser.username}, remark=${freshUser.remark}, displayName=${freshUser.getDisplayName()}")
                }
            }
        }
    }

    /**
     * 切换 TAB 并按需懒加载
     */
    fun selectTab(index: Int) {
        _selectedTabIndex.value = index
        // 懒加载：当日志 TAB 处于空闲状态时自动触发请求
        when (index) {
            // Tab 0 always reloads basic info, with no Idle check.
            0 -> loadBasicInfo()
            1 -> if (_devicesState.value is LogTabUiState.Idle) loadDevices()
            2 -> if (_loginLogsState.value is LogTabUiState.Idle) loadLoginLogs()
            3 -> if (_mediaLogsState.value is LogTabUiState.Idle) loadMediaLogs()
            4 -> if (_favoriteLogsState.value is LogTabUiState.Idle) loadFavoriteLogs()
            5 -> if (_searchLogsState.value is LogTabUiState.Idle) loadSearchLogs()
        }
    }

    fun loadLoginLogs() {
        _loginLogsState.value = LogTabUiState.Loading
        viewModelScope.launch {
            adminRepository.fetchLoginLogs(userId).onSuccess { logs ->
                if (logs.isEmpty()) {
                    _loginLogsState.value = LogTabUiState.Empty
                    return@onSuccess
                }
                _loginLogsState.value = LogTabUiState.Success(logs)
                
                // The first element is treated as the most recent login; it supplies
                // `latestLoginLog`, the last login time and the IP and location fallbacks.
                val latest = logs.firstOrNull()
                // The device label searches the whole list, so an older log with a non-blank
                // `deviceModel` wins over newer logs that carry only `deviceInfo`.
                _latestLoginLog.value = latest

                // 设备标签：优先取设备品牌+型号
                val deviceLabel = logs.firstOrNull { it.deviceModel.isNotBlank() }?.deviceLabel
                    ?: logs.firstOrNull { it.deviceInfo.isNotBlank() }?.deviceInfo
                    ?: "未知设备"
                // For `commonIp`, groupBy keeps first-seen order, so on a tie maxByOrNull returns
                // the IP that appears earliest. For example, IPs [A, B, A] give A, and [B, A] give
                // B; if every IP is blank or "未知 IP", the latest log's IP is used.
                val lastLoginTime = latest?.loginTime ?: "暂无记录"
                // 取出现次数最多的有效 IP，否则回退到最近一条登录的 IP
                val commonIp = logs
                    .groupBy { it.ip }
                    .filterKeys { it.isNotBlank() && it != "未知 IP" }
                    .entries
                    .maxByOrNull { it.value.size }
                    ?.key
                    ?: latest?.ip
                    ?: "暂无记录"
                // Takes the first non-blank location anywhere in the list and falls back to
                // "未知归属地" when none exists.
                val userLocation = logs.firstOrNull { it.location.isNotBlank() }?.location
                    ?: latest?.location?.takeIf { it.isNotBlank() }
                    ?: "未知归属地"

                // Positional order is device label, last login time, common IP, location.
                _loginProfile.value = UserLoginProfile(
                    deviceLabel,
                    lastLoginTime,
                    commonIp,
                    userLocation
                )
            }.onFailure { error ->
                _loginLogsState.value = LogTabUiState.Error(error.message ?: "加载失败，请重试")
            }
        }
    }

    /**
     * Same Loading, Empty, Success and Error mapping as the other tabs, with no derived state.
     */
    fun loadMediaLogs() {
        _mediaLogsState.value = LogTabUiState.Loading
        viewModelScope.launch {
            adminRepository.fetchMediaLogs(userId).onSuccess { logs ->
                if (logs.isEmpty()) {
                    _mediaLogsState.value = LogTabUiState.Empty
                } else {
                    _mediaLogsState.value = LogTabUiState.Success(logs)
                }
            }.onFailure { error ->
                _mediaLogsState.value = LogTabUiState.Error(error.message ?: "加载失败，请重试")
            }
        }
    }

    /**
     * Favorite logs follow the same pattern as media logs.
     */
    fun loadFavoriteLogs() {
        _favoriteLogsState.value = LogTabUiState.Loading
        viewModelScope.launch {
            adminRepository.fetchFavoriteLogs(userId).onSuccess { logs ->
                if (logs.isEmpty()) {
                    _favoriteLogsState.value = LogTabUiState.Empty
                } else {
                    _favoriteLogsState.value = LogTabUiState.Success(logs)
                }
            }.onFailure { error ->
                _favoriteLogsState.value = LogTabUiState.Error(error.message ?: "加载失败，请重试")
            }
        }
    }

    /**
     * Search logs follow the same pattern as media logs.
     */
    fun loadSearchLogs() {
        _searchLogsState.value = LogTabUiState.Loading
        viewModelScope.launch {
            adminRepository.fetchSearchLogs(userId).onSuccess { logs ->
                if (logs.isEmpty()) {
                    _searchLogsState.value = LogTabUiState.Empty
                } else {
                    _searchLogsState.value = LogTabUiState.Success(logs)
                }
            }.onFailure { error ->
                _searchLogsState.value = LogTabUiState.Error(error.message ?: "加载失败，请重试")
            }
        }
    }

    /**
     * 刷新基础信息与当前 TAB
     */
    fun refreshCurrentTab() {
        // Basic info always reloads. Unlike `selectTab`, tab 0 here also reloads login logs, which
        // refreshes `loginProfile`; an index outside 0..5 reloads basic info only.
        loadBasicInfo()
        when (_selectedTabIndex.value) {
            0 -> loadLoginLogs()
            1 -> loadDevices()
            2 -> loadLoginLogs()
            3 -> loadMediaLogs()
            4 -> loadFavoriteLogs()
            5 -> loadSearchLogs()
        }
    }

    /**
     * 修改自定义备注
     */
    fun updateRemark(newRemark: String, onResult: (Boolean, String) -> Unit) {
        // The trimmed text is what gets sent; locally a blank remark becomes null, e.g. "  " sends
        // "" and displays null.
        val remarkToSend = newRemark.trim()
        val displayRemark = remarkToSend.ifBlank { null }
        
        // Immediately update local state for instant UI feedback
        _userInfo.value = _userInfo.value?.copy(remark = displayRemark)
        
        // The optimistic copy above is already visible before the request starts; if `userInfo`
        // was null the copy does nothing.
        viewModelScope.launch {
            _isOperating.value = true
            // `isOperating` is cleared before any follow-up work, so the refresh below runs
            // without the flag.
            adminRepository.updateUserRemark(userId, remarkToSend).onSuccess {
                _isOperating.value = false
                Log.d("UserDetailViewModel", "updateRemark succeeded for $userId: remark=$displayRemark")
                
                // After successful update, refresh from repository
                val refreshedUser = adminRepository.getUserById(userId)
                // Prefers the repository's copy of the user and otherwise re-applies the remark to
                // the current value.
                if (refreshedUser != null) {
                    _userInfo.value = refreshedUser
                } else {
                    // If not in repository, manually set it
                    _userInfo.value = _userInfo.value?.copy(remark = displayRemark)
                }
                
                // Also fetch from API
                adminRepository.fetchUsers()
                
                // Called only after the `fetchUsers` call above finishes; that call's result is
                // not used.
                onResult(true, "备注修改成功")
            }.onFailure { error ->
                _isOperating.value = false
                // Recovery goes through `loadBasicInfo`, which restores the cached user and starts
                // another `fetchUsers`.
                Log.e("UserDetailViewModel", "updateRemark failed for $userId: ${error.message}", error)
                // Revert the optimistic update on failure
                loadBasicInfo()
                onResult(false, error.message ?: "修改备注失败")
            }
        }
    }

    /**
     * 删除用户
     */
    fun deleteUser(onResult: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            _isOperating.value = true
            adminRepository.deleteUser(userId).onSuccess { message ->
                _isOperating.value = false
                // A blank message from the repository is replaced with a default text; local user
                // state is left untouched.
                onResult(true, message.ifBlank { "用户已删除，其所有相关数据已清除" })
            }.onFailure { error ->
                _isOperating.value = false
                onResult(false, error.message ?: "删除失败，请稍后重试")
            }
        }
    }

    /**
     * 加载设备列表：由登录日志聚合设备，并结合当前用户的在线状态。
     */
    fun loadDevices() {
        _devicesState.value = LogTabUiState.Loading
        viewModelScope.launch {
            // Fetches login logs independently of `loginLogsState`, which is not changed here.
            adminRepository.fetchLoginLogs(userId).onSuccess { logs ->
                val isOnline = _userInfo.value?.online == true
                val onlineKnown = _userInfo.value?.onlineKnown == true
                val devices = aggregateUserDevices(logs, isOnline, onlineKnown)
                // An empty aggregation shows Empty even though the fetch succeeded.
                _devicesState.value = if (devices.isEmpty()) LogTabUiState.Empty else LogTabUiState.Success(devices)
            }.onFailure { error ->
                _devicesState.value = LogTabUiState.Error(error.message ?: "加载失败，请重试")
            }
        }
    }

    /**
     * 重置用户密码 (Admin)
     *
     * @param onResult 回调：(success, message, newPassword)
     */
    fun resetUserPassword(
        onResult: (success: Boolean, message: String, newPassword: String?) -> Unit
    ) {
        viewModelScope.launch {
            _isOperating.value = true
            // The new password reaches only the callback; the success log line omits it and no
            // state flow keeps it.
            adminRepository.resetUserPassword(userId).onSuccess { newPassword ->
                _isOperating.value = false
                Log.d("UserDetailViewModel", "resetUserPassword succeeded for $userId")
                onResult(true, "密码重置成功", newPassword)
            }.onFailure { error ->
                _isOperating.value = false
                Log.w("UserDetailViewModel", "resetUserPassword failed for $userId: ${error.message}")
                onResult(false, error.message ?: "重置密码失败", null)
            }
        }
    }
}
