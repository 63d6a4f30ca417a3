/*
 * Keeps a snapshot of today's activity counts and running totals, plus a switch that hides admin
 * records, and exposes both to the UI as read-only StateFlows. refresh marks the snapshot as
 * loading, fetches stats from the repository for the current switch value, and then either
 * replaces the snapshot with a timestamped one or keeps the old counts flagged as failed.
 * setHideAdminLogs changes the switch at once, saves it in the background and then calls refresh.
 * A volatile flag allows only one fetch at a time.
 */
package com.example.ui.screens.admin

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.AdminRepository
import com.example.data.local.PrefManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 用户管理首页实时看板 ViewModel。
 *
 * 数据源：[AdminRepository.fetchTodayStats]。
 *
 * 防抖：[inFlight] 防止用户连点刷新。
 */
class UserManagementDashboardViewModel(application: Application) :
    AndroidViewModel(application) {

    private val adminRepository = AdminRepository.getInstance(application)
    private val prefManager = PrefManager(application)

    /**
     * The view model starts no fetch of its own, so this default snapshot stays until something
     * calls refresh.
     */
    private val _stats = MutableStateFlow(AdminDashboardStats())
    val stats: StateFlow<AdminDashboardStats> = _stats.asStateFlow()

    /** 隐藏管理员记录开关，更改即联动刷新数据 */
    private val _hideAdminLogs = MutableStateFlow(prefManager.isHideAdminLogs())
    val hideAdminLogs: StateFlow<Boolean> = _hideAdminLogs.asStateFlow()

    /** 防抖：刷新中忽略重复调用 */
    @Volatile
    private var inFlight = false

    /**
     * 开关切换：先更新 StateFlow（UI 秒响应）并持久化，随即刷新看板数据。
     */
    fun setHideAdminLogs(enabled: Boolean) {
        // Setting the same value again returns here, so it neither saves nor refetches.
        if (_hideAdminLogs.value == enabled) return
        _hideAdminLogs.value = enabled
        // If saving fails, the failure is only logged and the in-memory switch keeps the new
        // value.
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { prefManager.setHideAdminLogs(enabled) }
                .onFailure { Log.w(TAG, "保存隐藏管理员记录开关失败: ${it.message}") }
        }
        // Runs after the StateFlow update because refresh reads _hideAdminLogs.value. If a refresh
        // is already pending, this call fetches nothing; that refresh fetches again for the new
        // setting when it ends.
        refresh()
    }

    fun refresh() {
        // Calls made while a fetch is pending are dropped, not queued.
        if (inFlight) return
        inFlight = true
        // copy keeps the previous counts on screen while loading.
        _stats.value = _stats.value.copy(loading = true, failed = false)
        // The switch value is captured so the result can be checked against the switch when the
        // fetch ends.
        val hide = _hideAdminLogs.value
        viewModelScope.launch {
            val result = adminRepository.fetchTodayStats(hide)
            result.onFailure { Log.w(TAG, "看板加载异常: ${it.message}") }
            val today = result.getOrNull()
            // Cleared before the mismatch check so the follow-up refresh passes its own guard.
            // Example: a fetch starts with hide=false and the switch flips to true; that refresh
            // call is dropped; here false != true, so a new fetch runs with true.
            inFlight = false
            // The switch changed while this fetch ran: its counts are for the old setting.
            if (hide != _hideAdminLogs.value) return@launch refresh()
            if (today == null) {
                // 拉取失败：保留上一次数据，关闭 loading 并标记错误
                _stats.value = _stats.value.copy(loading = false, failed = true)
                return@launch
            }
            // The time comes from the device clock when the fetch completes, in 24-hour form.
            val timeLabel = SimpleDateFormat("HH:mm", Locale.getDefault())
                .format(Date())
            // A new object replaces every field, so the loading and failed flags are reset
            // together.
            _stats.value = AdminDashboardStats(
                loading = false,
                failed = false,
                todayLoginUsers = today.loginUsers,
                todayMediaViews = today.mediaViews,
                todayMediaDistinct = today.mediaDistinct,
                todayFavorites = today.favorites,
                todaySearches = today.searches,
                todayDownloads = today.downloads,
                todayActiveUsers = today.activeUsers,
                totalLogins = today.loginTotal,
                totalMediaViews = today.mediaTotal,
                totalFavorites = today.favoriteTotal,
                totalSearches = today.searchTotal,
                totalDownloads = today.downloadTotal,
                updatedAt = timeLabel
            )
            Log.d(
                TAG,
                "看板已更新(hideAdmin=$hide): 登录用户=${_stats.value.todayLoginUsers}, " +
                    "浏览=${_stats.value.todayMediaViews}, 收藏=${_stats.value.todayFavorites}, " +
                    "搜索=${_stats.value.todaySearches}, 下载=${_stats.value.todayDownloads}, " +
                    "活跃=${_stats.value.todayActiveUsers}"
            )
        }
    }

    companion object {
        private const val TAG = "AdminDashboardVM"
    }
}
