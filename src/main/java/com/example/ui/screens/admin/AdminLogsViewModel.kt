/*
 * Keeps the state of one admin log list, whose category is fixed by logType, and exposes it to the
 * UI as StateFlows. Each load goes through loadPage. It cancels any earlier request, reads the
 * current user, page and page size, calls the matching repository fetch and writes the page data
 * or an error or unavailable message into private flows. uiState combines those flows with the
 * admin-hiding switch and the search query, and filters the loaded page locally. Multi-select and
 * delete calls remove entries from the local page and adjust the totals, whatever the server
 * answers, so the list and the pager stay consistent without a refetch.
 */
package com.example.ui.screens.admin

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.AdminLogPage
import com.example.data.AdminLoginLog
import com.example.data.AdminRepository
import com.example.data.AdminSearchLog
import com.example.data.AdminUser
import com.example.data.isAdminLogEntry
import com.example.data.local.PrefManager
import com.example.data.logEntryId
import com.example.data.resolveLogDisplayName
import com.example.data.resolveLogMediaName
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * 管理后台日志页面的 ViewModel。
 *
 * - 通过 [logType] 区分当前是哪一种日志（access / search / login / media / favorite / download）。
 * - 调用 [AdminRepository] 的对应接口拉取数据，统一以类型擦除的列表承载。
 * - 播放记录支持切换排序（时间 / 时长升序 / 时长降序），由服务端分页排序。
 * - 通过 StateFlow 把数据 + 加载 / 错误 / 空状态暴露给 UI。
 * - 管理员日志过滤开关与搜索关键词在加载后的数据上做本地过滤。
 */
class AdminLogsViewModel(
    application: Application,
    val logType: String
) : AndroidViewModel(application) {

    private val adminRepository = AdminRepository.getInstance(application)
    private val prefManager = PrefManager(application)

    /** 管理员日志隐藏开关。 */
    private val _hideAdminLogs = MutableStateFlow(prefManager.isHideAdminLogs())
    val hideAdminLogs: StateFlow<Boolean> = _hideAdminLogs.asStateFlow()

    /**
     * Holds only the items of the current page, as a type-erased list. Local filtering, selection
     * and local deletion all read from or rewrite this list.
     */
    private val _rawItems = MutableStateFlow<List<Any>>(emptyList())

    /**
     * Starts as true, so uiState shows Loading until the first loadPage coroutine finishes.
     */
    private val _isLoading = MutableStateFlow(true)
    private val _errorMessage = MutableStateFlow<String?>(null)
    /** 功能不可用（如后端暂未开放）时的提示，与加载失败区分展示。 */
    private val _unavailableMessage = MutableStateFlow<Pair<String, String>?>(null)
    /**
     * Kept apart from _isLoading so a pull-to-refresh leaves the current list visible instead of
     * switching to the Loading state.
     */
    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing: StateFlow<Boolean> = _isRefreshing.asStateFlow()

    /** id / username -> AdminUser，用于解析日志中的用户。 */
    private val _userDirectory = MutableStateFlow<Map<String, AdminUser>>(emptyMap())
    val userDirectory: StateFlow<Map<String, AdminUser>> = _userDirectory.asStateFlow()

    private val _userOptions = MutableStateFlow<List<AdminUser>>(emptyList())
    val userOptions: StateFlow<List<AdminUser>> = _userOptions.asStateFlow()

    /** nullable：null 表示全部用户 */
    private val _selectedUserId = MutableStateFlow<String?>(null)
    val selectedUserId: StateFlow<String?> = _selectedUserId.asStateFlow()

    private val _pageSize = MutableStateFlow(DEFAULT_PAGE_SIZE)
    val pageSize: StateFlow<Int> = _pageSize.asStateFlow()

    /** 播放记录排序方式（仅 media 类型使用）。 */
    private val _mediaSort = MutableStateFlow(MEDIA_SORT_TIME_DESC)
    val mediaSort: StateFlow<String> = _mediaSort.asStateFlow()

    /**
     * One-based page number. It is overwritten by the page the server reports on success, and
     * lowered by removeItemsLocally when deletions shrink the page count.
     */
    private val _page = MutableStateFlow(1)
    val page: StateFlow<Int> = _page.asStateFlow()

    private val _total = MutableStateFlow(0)
    val total: StateFlow<Int> = _total.asStateFlow()

    /**
     * Always kept at least 1, so the coerceIn range in goToPage is never empty.
     */
    private val _totalPages = MutableStateFlow(1)
    val totalPages: StateFlow<Int> = _totalPages.asStateFlow()

    /** 当前结果是否由后端分页。 */
    private val _remotePaged = MutableStateFlow(false)
    val remotePaged: StateFlow<Boolean> = _remotePaged.asStateFlow()

    /** 日志搜索关键词（在当前页已加载数据上过滤）。 */
    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    /** 批量删除：是否处于多选模式。 */
    private val _selectionMode = MutableStateFlow(false)
    val selectionMode: StateFlow<Boolean> = _selectionMode.asStateFlow()

    /** 批量删除：已选中的日志 id 集合。 */
    private val _selectedIds = MutableStateFlow<Set<String>>(emptySet())
    val selectedIds: StateFlow<Set<String>> = _selectedIds.asStateFlow()

    /** 一次性操作提示（删除成功 / 失败等），展示后由 UI 调用 [consumeActionMessage] 清空。 */
    private val _actionMessage = MutableStateFlow<String?>(null)
    val actionMessage: StateFlow<String?> = _actionMessage.asStateFlow()

    /** 当前的分页加载；新的加载会取消它。 */
    private var loadJob: Job? = null

    fun updateSearchQuery(query: String) {
        _searchQuery.value = query
    }

    /**
     * 对外暴露的 UI 状态：由原始日志列表 + 管理员过滤开关 + 关键词联合计算。
     */
    val uiState: StateFlow<AdminLogsUiState> = combine(
        combine(_rawItems, _searchQuery, _userDirectory) { items, query, dir -> Triple(items, query, dir) },
        _isLoading,
        _errorMessage,
        _unavailableMessage,
        _hideAdminLogs
    ) { (items, query, dir), isLoading, error, unavailable, hideAdmins ->
        when {
            // The checks run in a fixed order: loading, then error, then unavailable, then empty.
            // An unavailable message therefore hides any items, and a load that sets _isLoading
            // hides the old list.
            isLoading -> AdminLogsUiState.Loading
            error != null -> AdminLogsUiState.Error(error)
            unavailable != null -> AdminLogsUiState.Unavailable(unavailable.first, unavailable.second)
            items.isEmpty() -> AdminLogsUiState.Empty
            else -> {
                // 执行本地过滤
                var filtered = items
                // Admin rows can only be recognised once the user directory has loaded. Until
                // then, the hide switch has no effect.
                if (hideAdmins && dir.isNotEmpty()) {
                    filtered = filtered.filter { !isAdminLogEntry(it, dir) }
                }
                if (query.isNotBlank()) {
                    // The query is trimmed and lowercased once. For example, "  Bob " becomes
                    // "bob" and is matched against lowercased fields with contains.
                    val lowerQ = query.trim().lowercase()
                    filtered = filtered.filter { item ->
                        val name = resolveLogDisplayName(item, dir).lowercase()
                        val media = resolveLogMediaName(item).lowercase()
                        val nameMatch = name.contains(lowerQ) || media.contains(lowerQ)
                        
                        // Login and search logs can also match on their own text fields (IP,
                        // location and device for logins, keyword for searches). Other types match
                        // only on the display and media names.
                        val extraMatch = when (item) {
                            is AdminLoginLog -> item.ip.lowercase().contains(lowerQ) ||
                                    item.location.lowercase().contains(lowerQ) ||
                                    item.deviceInfo.lowercase().contains(lowerQ)
                            is AdminSearchLog -> item.keyword.lowercase().contains(lowerQ)
                            else -> false
                        }
                        nameMatch || extraMatch
                    }
                }
                // Filtering can empty a non-empty page; that case shows Empty rather than a
                // Success with no rows.
                if (filtered.isEmpty()) AdminLogsUiState.Empty else AdminLogsUiState.Success(filtered)
            }
        }
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5_000),
        initialValue = AdminLogsUiState.Loading
    )

    /**
     * The directory fetch and the first log fetch are launched as separate coroutines and run
     * concurrently. The log list can appear before admin hiding and name resolution have data.
     */
    init {
        loadUserDirectory()
        loadLogs()
    }

    private fun loadUserDirectory() {
        viewModelScope.launch {
            // On failure nothing is written, so the previous directory and options stay in place.
            adminRepository.fetchUsers().onSuccess { users ->
                val directory = LinkedHashMap<String, AdminUser>()
                // Each user is stored under both its id and its username, so log entries that
                // carry either key resolve to the same user. A later user overwrites an earlier
                // one if the keys collide.
                users.forEach { u ->
                    if (u.id.isNotBlank()) directory[u.id] = u
                    if (u.username.isNotBlank()) directory[u.username] = u
                }
                _userDirectory.value = directory
                // Users with a non-blank remark sort first, ordered by remark. The rest follow,
                // ordered by username. Users without an id are left out of the options.
                _userOptions.value = users
                    .filter { it.id.isNotBlank() }
                    .sortedWith(compareBy({ if (it.remark.isNullOrBlank()) 1 else 0 }, { it.remark?.ifBlank { null } ?: it.username }))
            }
        }
    }

    /** 加载 / 重新加载日志（回到第一页并显示加载态）。 */
    fun loadLogs() {
        // Always returns to page 1 before reloading, unlike refreshLogs, which keeps the current
        // page.
        _page.value = 1
        loadPage(showLoading = true)
    }

    /** 下拉刷新：保留当前列表，只更新刷新态。 */
    fun refreshLogs() {
        // Also refetches the user directory, so newly added users resolve after a pull-to-refresh.
        _isRefreshing.value = true
        loadUserDirectory()
        loadPage(showLoading = false)
    }

    fun selectUser(userId: String?) {
        // Choosing the same user again does nothing and avoids a needless reload.
        if (_selectedUserId.value == userId) return
        _selectedUserId.value = userId
        _page.value = 1
        loadPage(showLoading = true)
    }

    fun setPageSize(size: Int) {
        // Non-positive sizes are ignored, so computeTotalPages never receives a zero size from
        // here.
        if (_pageSize.value == size || size <= 0) return
        _pageSize.value = size
        _page.value = 1
        loadPage(showLoading = true)
    }

    /** 切换播放记录排序方式并重新拉取分页数据。 */
    fun setMediaSort(sort: String) {
        if (_mediaSort.value == sort) return
        _mediaSort.value = sort
        _page.value = 1
        loadPage(showLoading = true)
    }

    fun goToPage(target: Int) {
        // For example, with totalPages 3, target 5 clamps to 3 and target 0 clamps to 1. When the
        // result equals the current page, no request is made.
        val clamped = target.coerceIn(1, _totalPages.value.coerceAtLeast(1))
        if (clamped == _page.value) return
        _page.value = clamped
        loadPage(showLoading = true)
    }

    fun prevPage() = goToPage(_page.value - 1)

    fun nextPage() = goToPage(_page.value + 1)

    /**
     * Always reloads, even when nothing changed. The admin-hiding switch is left as it is.
     */
    fun resetFilters() {
        _selectedUserId.value = null
        _pageSize.value = DEFAULT_PAGE_SIZE
        _searchQuery.value = ""
        _mediaSort.value = MEDIA_SORT_TIME_DESC
        _page.value = 1
        loadPage(showLoading = true)
    }

    private fun loadPage(showLoading: Boolean) {
        if (showLoading) {
            _isLoading.value = true
        }
        // Errors and the unavailable message are cleared before the request, so a stale message
        // cannot outrank fresh data in uiState.
        _errorMessage.value = null
        _unavailableMessage.value = null
        // The selection is cleared because the selected ids belong to the page being replaced.
        clearSelection()

        // Cancelling the previous job means a slower, older response cannot overwrite the newer
        // page.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            // Values are read when the coroutine starts. A new load cancels the earlier one, so
            // only the latest request writes the state.
            val userId = _selectedUserId.value
            val page = _page.value
            val pageSize = _pageSize.value
            // Each branch converts its typed page with toAnyPage, so all six categories share one
            // result type. An unknown type becomes a failure and is shown as an error.
            val result = when (logType) {
                "access" -> adminRepository.fetchAccessLogsPaged(userId, page, pageSize).map { it.toAnyPage() }
                "search" -> adminRepository.fetchSearchLogsPaged(userId, page, pageSize).map { it.toAnyPage() }
                "login" -> adminRepository.fetchLoginLogsPaged(userId, page, pageSize).map { it.toAnyPage() }
                "media" -> adminRepository.fetchMediaLogsPaged(userId, page, pageSize, _mediaSort.value).map { it.toAnyPage() }
                "favorite" -> adminRepository.fetchFavoriteLogsPaged(userId, page, pageSize).map { it.toAnyPage() }
                "download" -> adminRepository.fetchDownloadLogsPaged(userId, page, pageSize).map { it.toAnyPage() }
                else -> Result.failure(Exception("未知日志类型"))
            }

            result.fold(
                onSuccess = { data ->
                    _rawItems.value = data.items
                    _total.value = data.total
                    _totalPages.value = data.totalPages.coerceAtLeast(1)
                    _page.value = data.page
                    _remotePaged.value = data.remotePaged
                    if (logType == "media" && data.total == 0) {
                        _unavailableMessage.value = "暂无法查看浏览记录" to
                            "服务端未返回浏览数据：可能是该接口尚未实现，或刷视频时还没有上报播放行为。"
                    }
                },
                onFailure = { error ->
                    val message = error.message.orEmpty()
                    if (logType == "media") {
                        _rawItems.value = emptyList()
                        _unavailableMessage.value = "暂无法查看浏览记录" to
                            "浏览记录接口暂不可用（${message.ifBlank { "未知错误" }}），请稍后重试。"
                    } else if (logType == "download" &&
                        (message.contains("功能开发中") || message.contains("404") || message.contains("501"))) {
                        _rawItems.value = emptyList()
                        _unavailableMessage.value = "暂无法查看下载记录" to
                            "服务端尚未开放下载记录接口，请等待后端升级。"
                    } else {
                        _rawItems.value = emptyList()
                        _errorMessage.value = message.ifBlank { "加载失败，请重试" }
                    }
                }
            )

            // These flags are reset after either branch. A cancelled job never reaches this point,
            // so the newer job that replaced it clears them.
            _isLoading.value = false
            _isRefreshing.value = false
        }
    }

    // ---------------- 批量删除 ----------------

    /** 长按某条日志，进入多选模式并选中该条。 */
    fun enterSelection(id: String) {
        if (id.isBlank()) return
        _selectionMode.value = true
        // Adding an id that is already present leaves the set unchanged, because it is a set.
        _selectedIds.value = _selectedIds.value + id
    }

    /** 多选模式下切换单条选中状态；若清空则退出多选模式。 */
    fun toggleSelection(id: String) {
        if (id.isBlank()) return
        val current = _selectedIds.value
        // Removing the last selected id also leaves selection mode, so an empty selection is never
        // shown in that mode.
        val next = if (id in current) current - id else current + id
        _selectedIds.value = next
        if (next.isEmpty()) _selectionMode.value = false
    }

    /**
     * 进入多选模式并选中该条；已选中则不做处理。
     */
    fun selectItem(id: String) {
        if (id.isBlank()) return
        if (id in _selectedIds.value) return
        _selectionMode.value = true
        _selectedIds.value = _selectedIds.value + id
    }

    /** 全选当前加载的日志。 */
    fun selectAll(ids: List<String>) {
        // Blank ids are dropped. An empty result exits selection mode instead of entering it.
        val all = ids.filter { it.isNotBlank() }.toSet()
        _selectedIds.value = all
        _selectionMode.value = all.isNotEmpty()
    }

    /** 退出多选并清空选中。 */
    fun clearSelection() {
        _selectedIds.value = emptySet()
        _selectionMode.value = false
    }

    fun consumeActionMessage() {
        _actionMessage.value = null
    }

    private fun removeItemsLocally(ids: Set<String>) {
        if (ids.isEmpty()) return
        // The removed count comes from the size difference, so ids that are not on the page do not
        // lower the total.
        val before = _rawItems.value.size
        _rawItems.value = _rawItems.value.filter { logEntryId(it) !in ids }
        val removed = before - _rawItems.value.size
        if (removed > 0) {
            _total.value = (_total.value - removed).coerceAtLeast(0)
            // For example, with total 41 and page size 20 there are 3 pages. Removing one entry
            // gives 40, which is 2 pages, and page 3 moves back to 2.
            _totalPages.value = computeTotalPages(_total.value, _pageSize.value)
            if (_page.value > _totalPages.value) {
                _page.value = _totalPages.value
            }
        }
    }

    fun deleteSingle(id: String) {
        if (id.isBlank()) return
        viewModelScope.launch {
            // The entry is removed locally whether or not the server call succeeded; only the
            // message differs.
            val result = adminRepository.deleteLog(logType, id)
            removeItemsLocally(setOf(id))
            _selectedIds.value = _selectedIds.value - id
            if (_selectedIds.value.isEmpty()) _selectionMode.value = false
            _actionMessage.value = if (result.isSuccess) {
                "已删除该条记录"
            } else {
                "已从列表移除（服务端暂未支持删除）"
            }
        }
    }

    /** 删除当前多选中的日志。 */
    fun deleteSelected() {
        // The ids are captured before launching, so the request, the local removal and the message
        // count all use the same set.
        val ids = _selectedIds.value
        if (ids.isEmpty()) return
        viewModelScope.launch {
            val result = adminRepository.deleteLogs(logType, ids.toList())
            removeItemsLocally(ids)
            clearSelection()
            _actionMessage.value = if (result.isSuccess) {
                "已删除 ${ids.size} 条记录"
            } else {
                "已从列表移除 ${ids.size} 条记录（服务端暂未支持删除）"
            }
        }
    }

    /** 清空当前类型下的全部日志。 */
    fun clearAll() {
        viewModelScope.launch {
            // Passes an empty id list. Local state is reset to a single empty page regardless of
            // the result.
            val result = adminRepository.deleteLogs(logType, emptyList())
            _rawItems.value = emptyList()
            _total.value = 0
            _totalPages.value = 1
            _page.value = 1
            clearSelection()
            _actionMessage.value = if (result.isSuccess) {
                "已清空全部记录"
            } else {
                "已清空本地列表（服务端暂未支持清空）"
            }
        }
    }

    companion object {
        const val DEFAULT_PAGE_SIZE = 20
        val PAGE_SIZE_OPTIONS = listOf(20, 50, 100)
        /**
         * The sort strings are passed unchanged to fetchMediaLogsPaged, and the server does the
         * ordering.
         */
        const val MEDIA_SORT_TIME_DESC = "time_desc"
        const val MEDIA_SORT_DURATION_DESC = "duration_desc"
        const val MEDIA_SORT_DURATION_ASC = "duration_asc"
    }
}

/** 向上取整的總頁數，至少為 1；size 不為正時視為單頁。 */
internal fun computeTotalPages(total: Int, size: Int): Int =
    if (size > 0) maxOf(1, ((total + size - 1) / size)) else 1

/**
 * Widens any typed page to an Any page and copies every field unchanged, so loadPage can handle
 * all log types through one result type.
 */
internal fun AdminLogPage<*>.toAnyPage(): AdminLogPage<Any> =
    AdminLogPage(
        items = items as List<Any>,
        total = total,
        page = page,
        size = size,
        totalPages = totalPages,
        remotePaged = remotePaged,
    )
