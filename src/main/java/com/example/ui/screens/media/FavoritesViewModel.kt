/*
 * Drives a favorites screen for media: it loads the favorite list from FavoriteRepository, tracks
 * which viewer is open and which items are selected, and reports NAS reachability. All screen data
 * lives in one immutable FavoritesUiState held in a StateFlow, and every change goes through copy
 * inside update. Network work runs in viewModelScope coroutines. Bulk removals and clearing set
 * isMutating, post an actionMessage for the UI, then call loadFavorites so the list matches the
 * server again.
 */
package com.example.ui.screens.media

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.FavoriteRepository
import com.example.data.MediaFileItem
import com.example.data.MediaRepository
import com.example.data.MediaType
import com.example.data.NAS_STATUS_TIMEOUT_MS
import com.example.data.NasDeviceStatus
import com.example.data.isNasAuthIssue
import com.example.data.remote.ApiClient
import com.example.media.LocalThumbnailManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class FavoritesViewModel(application: Application) : AndroidViewModel(application) {

    private val apiClient = ApiClient.getInstance(application)
    private val favoriteRepository = FavoriteRepository.getInstance(application)
    val mediaRepository = MediaRepository(application)
    val thumbnailManager = LocalThumbnailManager.getInstance(application)

    /**
     * Starts with isLoading true because init launches loadFavorites straight away.
     */
    private val _uiState = MutableStateFlow(FavoritesUiState(isLoading = true))
    val uiState: StateFlow<FavoritesUiState> = _uiState.asStateFlow()

    /**
     * Shows ONLINE until the first checkNasStatus coroutine has a result.
     */
    private val _nasStatus = MutableStateFlow(NasDeviceStatus.ONLINE)
    val nasStatus: StateFlow<NasDeviceStatus> = _nasStatus.asStateFlow()

    /**
     * Both calls only launch coroutines, so the status check and the list load run at the same
     * time rather than one after the other.
     */
    init {
        checkNasStatus()
        loadFavorites()
    }

    fun checkNasStatus() {
        viewModelScope.launch {
            try {
                // A timeout gives null, which is reported as DISCONNECTED below.
                val response = withTimeoutOrNull(NAS_STATUS_TIMEOUT_MS) {
                    apiClient.apiService.getNasStatus()
                }
                if (response == null) {
                    _nasStatus.value = NasDeviceStatus.DISCONNECTED
                    return@launch
                }
                // Auth or token failures count as ONLINE, because the device answered even though
                // the request was refused.
                if (isNasAuthIssue(response.code())) {
                    Log.w(TAG, "checkNasStatus: HTTP ${response.code()} 权限/Token 问题，不判定为断开")
                    _nasStatus.value = NasDeviceStatus.ONLINE
                    return@launch
                }
                val body = response.body()
                // Takes the first non-null of the top-level status, the nested data status, and
                // power, then normalizes it. For example, " Online " becomes "online".
                val status = body?.let { it.status ?: it.data?.status ?: it.power }?.trim()?.lowercase()
                val onlineFlag = body?.isOnline ?: body?.data?.isOnline
                // With no status and no flag, a successful response that has a body means OFFLINE.
                // A failed response, or one with no body, means DISCONNECTED.
                if (status.isNullOrBlank() && onlineFlag == null) {
                    _nasStatus.value = if (response.isSuccessful && body != null) {
                        NasDeviceStatus.OFFLINE
                    } else {
                        NasDeviceStatus.DISCONNECTED
                    }
                    return@launch
                }
                // Either signal is enough for ONLINE. For example, status "sleep" with isOnline
                // true still gives ONLINE.
                _nasStatus.value = if (status == "online" || onlineFlag == true) {
                    NasDeviceStatus.ONLINE
                } else {
                    NasDeviceStatus.OFFLINE
                }
            } catch (e: Throwable) {
                Log.w(TAG, "checkNasStatus exception: ${e.message}")
                // Any exception from the request or the parsing ends in DISCONNECTED.
                _nasStatus.value = NasDeviceStatus.DISCONNECTED
            }
        }
    }

    fun loadFavorites() {
        viewModelScope.launch {
            // Clears any earlier error but keeps the old files visible while the fetch runs.
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }
            val result = favoriteRepository.fetchFavoriteItems()
            if (result.isSuccess) {
                val files = result.getOrNull().orEmpty()
                _uiState.update {
                    it.copy(files = files, isLoading = false, errorMessage = null)
                }
            } else {
                // Uses a fixed fallback text when the failure has no message.
                val message = result.exceptionOrNull()?.message ?: "加载收藏列表失败"
                _uiState.update {
                    it.copy(isLoading = false, errorMessage = message)
                }
            }
        }
    }

    fun playVideo(item: MediaFileItem) {
        _uiState.update { it.copy(activeVideo = item) }
    }

    fun openMedia(item: MediaFileItem) {
        // IMAGE stores only the id, while the other types store the whole item.
        when (MediaType.fromApiType(item.type)) {
            MediaType.VIDEO -> playVideo(item)
            MediaType.IMAGE -> _uiState.update { it.copy(activeImageId = item.id) }
            MediaType.GIF -> _uiState.update { it.copy(activeGif = item) }
            MediaType.TEXT -> _uiState.update { it.copy(activeText = item) }
        }
    }

    fun closeActiveVideo() {
        _uiState.update { it.copy(activeVideo = null) }
    }

    /**
     * Resets every viewer slot, so no viewer stays open after closing.
     */
    fun closeAllViewers() {
        _uiState.update {
            it.copy(
                activeVideo = null,
                activeImageId = null,
                activeGif = null,
                activeText = null,
            )
        }
    }

    fun buildStreamUrl(mediaId: String): String = mediaRepository.buildStreamUrl(mediaId)

    /**
     * Reads a snapshot of the ids in the list's current order.
     */
    fun currentFileIds(): List<String> = _uiState.value.files.map { it.id }

    fun enterSelectionMode(mediaId: String) {
        _uiState.update { it.copy(selectionMode = true, selectedIds = setOf(mediaId)) }
    }

    fun exitSelectionMode() {
        _uiState.update { it.copy(selectionMode = false, selectedIds = emptySet()) }
    }

    /**
     * Always turns selectionMode on, even when this removes the last id, which leaves the mode on
     * with an empty set.
     */
    fun toggleSelection(mediaId: String) {
        _uiState.update { state ->
            state.copy(
                selectionMode = true,
                selectedIds = if (mediaId in state.selectedIds) {
                    state.selectedIds - mediaId
                } else {
                    state.selectedIds + mediaId
                },
            )
        }
    }

    /**
     * Unlike toggleSelection, this never changes selectionMode.
     */
    fun setSelected(mediaId: String, selected: Boolean) {
        _uiState.update { state ->
            state.copy(
                selectedIds = if (selected) {
                    state.selectedIds + mediaId
                } else {
                    state.selectedIds - mediaId
                },
            )
        }
    }

    /**
     * Replaces the selection with every file currently loaded, dropping any ids that are no longer
     * in the list.
     */
    fun selectAll() {
        _uiState.update { state ->
            state.copy(selectedIds = state.files.map { it.id }.toSet())
        }
    }

    /**
     * Removes the items one by one and continues past failures, returning how many failed. For
     * example, with 5 ids where 2 fail, it returns 2.
     */
    private suspend fun removeFavoritesSequentially(mediaIds: List<String>): Int {
        var failed = 0
        for (id in mediaIds) {
            val result = favoriteRepository.removeFavorite(id)
            if (result.isFailure) {
                failed++
                Log.w(TAG, "removeFavorite failed for $id: ${result.exceptionOrNull()?.message}")
            }
        }
        return failed
    }

    /**
     * Does nothing when the loaded list is empty. Otherwise it makes a single repository clear
     * call instead of removing the items one by one.
     */
    fun clearAllFavorites() {
        val ids = currentFileIds()
        if (ids.isEmpty()) return
        viewModelScope.launch {
            _uiState.update { it.copy(isMutating = true) }
            val result = favoriteRepository.clearAllFavorites()
            _uiState.update {
                it.copy(
                    selectionMode = false,
                    selectedIds = emptySet(),
                    isMutating = false,
                    actionMessage = result.fold(
                        onSuccess = { "已清空收藏" },
                        onFailure = { e -> "清空失败：${e.message ?: "请重试"}" },
                    ),
                )
            }
            // Reloads whether the clear succeeded or failed, so the list shows what the server
            // holds.
            loadFavorites()
        }
    }

    fun removeSelectedFavorites() {
        // Copies the selection before launching, so changes made while the coroutine runs do not
        // affect this removal.
        val selected = _uiState.value.selectedIds.toList()
        if (selected.isEmpty()) return
        viewModelScope.launch {
            _uiState.update { it.copy(isMutating = true) }
            val failed = removeFavoritesSequentially(selected)
            // The message reports selected.size minus failed as removed. For example, 5 selected
            // with 2 failures reports 3 removed and 2 failed.
            _uiState.update {
                it.copy(
                    selectionMode = false,
                    selectedIds = emptySet(),
                    isMutating = false,
                    actionMessage = if (failed == 0) {
                        "已取消收藏 ${selected.size} 项"
                    } else {
                        "已取消 ${selected.size - failed} 项，$failed 项失败"
                    },
                )
            }
            // Reloads so that removed items disappear and failed ones stay.
            loadFavorites()
        }
    }

    /**
     * Called by the UI once it has shown the message, so the same message is not shown twice.
     */
    fun clearActionMessage() {
        _uiState.update { it.copy(actionMessage = null) }
    }

    companion object {
        private const val TAG = "FavoritesViewModel"
    }
}
