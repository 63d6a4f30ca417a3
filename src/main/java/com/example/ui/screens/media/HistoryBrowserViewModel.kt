/*
 * Backs a watch-history screen: on creation it checks the NAS device status and loads the history
 * list, then publishes each through its own StateFlow. The UI state holds the list, the loading
 * and error flags, the open viewer, the selection and a one-shot action message, and every change
 * copies it inside update. Clearing and deleting call HistoryRepository first, write a local
 * result and message, and then reload the history. The reload then replaces the local list with
 * what the repository returns.
 */
package com.example.ui.screens.media

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.HistoryRepository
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

class HistoryBrowserViewModel(application: Application) : AndroidViewModel(application) {
    companion object {
        private const val TAG = "HistoryBrowserViewModel"
    }

    private val apiClient = ApiClient.getInstance(application)
    private val historyRepository = HistoryRepository.getInstance(application)
    val mediaRepository = MediaRepository(application)
    val thumbnailManager = LocalThumbnailManager.getInstance(application)

    /**
     * Starts in loading because init calls loadHistory right away.
     */
    private val _uiState = MutableStateFlow(HistoryUiState(isLoading = true))
    val uiState: StateFlow<HistoryUiState> = _uiState.asStateFlow()

    // NAS 设备状态
    private val _nasStatus = MutableStateFlow(NasDeviceStatus.ONLINE)
    /**
     * Stays ONLINE until the first probe from init sets a real value.
     */
    val nasStatus: StateFlow<NasDeviceStatus> = _nasStatus.asStateFlow()

    /**
     * Maps the status probe to one of three outcomes: ONLINE or OFFLINE when the device reports a
     * state, and DISCONNECTED when there is no answer or no usable reply.
     */
    fun checkNasStatus() {
        viewModelScope.launch {
            try {
                // A timeout gives null rather than throwing, so a slow NAS counts as DISCONNECTED.
                val response = withTimeoutOrNull(NAS_STATUS_TIMEOUT_MS) {
                    apiClient.apiService.getNasStatus()
                }
                if (response == null) {
                    _nasStatus.value = NasDeviceStatus.DISCONNECTED
                    return@launch
                }
                // An auth or token error code proves the device answered, so it is kept ONLINE
                // instead of being marked disconnected.
                if (isNasAuthIssue(response.code())) {
                    Log.w(TAG, "checkNasStatus: HTTP ${response.code()} 权限/Token 问题，不判定为断开")
                    _nasStatus.value = NasDeviceStatus.ONLINE
                    return@launch
                }
                val body = response.body()
                // Takes the first non-null field in this order: status, data.status, power,
                // data.power; for example " Online " becomes "online".
                val statusStr = body?.let {
                    (it.status ?: it.data?.status ?: it.power ?: it.data?.power)
                        ?.trim()
                        ?.lowercase()
                }
                // isOnline is read from the top level first and then from data.
                val isOnline = body?.let { it.isOnline ?: it.data?.isOnline }
                when {
                    // A reported state wins. It counts as on if the string is exactly "online" or
                    // isOnline is true, so status "offline" with isOnline true is still ONLINE.
                    !statusStr.isNullOrBlank() || isOnline != null -> {
                        val stateIsOn = statusStr == "online" || isOnline == true
                        _nasStatus.value = if (stateIsOn) NasDeviceStatus.ONLINE else NasDeviceStatus.OFFLINE
                    }
                    // A successful reply with a body but no state fields is treated as OFFLINE.
                    response.isSuccessful && body != null -> {
                        _nasStatus.value = NasDeviceStatus.OFFLINE
                    }
                    else -> {
                        // A failed HTTP code, or no body, is DISCONNECTED.
                        _nasStatus.value = NasDeviceStatus.DISCONNECTED
                    }
                }
            } catch (e: Exception) {
                // Any thrown error, such as a network failure, also counts as DISCONNECTED.
                _nasStatus.value = NasDeviceStatus.DISCONNECTED
            }
        }
    }

    fun retryNow() {
        // CHECKING is set synchronously. The status probe and the history reload run as separate
        // coroutines with no fixed completion order.
        _nasStatus.value = NasDeviceStatus.CHECKING
        checkNasStatus()
        loadHistory()
    }

    init {
        checkNasStatus()
        loadHistory()
    }

    fun loadHistory() {
        viewModelScope.launch {
            // Clears any earlier error so a retry does not keep showing it.
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }
            val result = historyRepository.fetchHistory()
            result.onSuccess { files ->
                Log.d(TAG, "Loaded ${files.size} history items (no local filtering)")
                _uiState.update { it.copy(isLoading = false, files = files, errorMessage = null) }
            }.onFailure { error ->
                Log.w(TAG, "Failed to load history: ${error.message}")
                _uiState.update {
                    // Falls back to a fixed message when the exception has no text.
                    it.copy(isLoading = false, errorMessage = error.message ?: "获取观看历史失败")
                }
            }
        }
    }

    fun playVideo(item: MediaFileItem) {
        _uiState.update {
            it.copy(activeVideo = item)
        }
    }

    fun openMedia(item: MediaFileItem) {
        // Each of the four media types fills its own viewer slot. Images store only the id, and
        // the other types store the whole item.
        val mediaType = MediaType.fromApiType(item.type)
        when (mediaType) {
            MediaType.VIDEO -> playVideo(item)
            MediaType.IMAGE -> _uiState.update {
                it.copy(activeImageId = item.id)
            }
            MediaType.GIF -> _uiState.update {
                it.copy(activeGif = item)
            }
            MediaType.TEXT -> _uiState.update {
                it.copy(activeText = item)
            }
        }
    }

    fun closeAllViewers() {
        // Resets every viewer slot at once, whichever one was open.
        _uiState.update {
            it.copy(
                activeVideo = null,
                activeImageId = null,
                activeGif = null,
                activeText = null
            )
        }
    }

    fun buildStreamUrl(mediaId: String): String = mediaRepository.buildStreamUrl(mediaId)

    /**
     * A snapshot of the ids in list order at the time of the call.
     */
    fun currentFileIds(): List<String> = _uiState.value.files.map { it.id }

    fun enterSelectionMode(mediaId: String) {
        // Replaces any earlier selection with just this id.
        _uiState.update {
            it.copy(selectionMode = true, selectedIds = setOf(mediaId))
        }
    }

    fun exitSelectionMode() {
        _uiState.update { it.copy(selectionMode = false, selectedIds = emptySet()) }
    }

    fun toggleSelection(mediaId: String) {
        _uiState.update { state ->
            val updated = if (mediaId in state.selectedIds) state.selectedIds - mediaId else state.selectedIds + mediaId
            state.copy(selectionMode = true, selectedIds = updated)
        }
    }

    fun setSelected(mediaId: String, selected: Boolean) {
        _uiState.update { state ->
            val updated = if (selected) state.selectedIds + mediaId else state.selectedIds - mediaId
            // Unlike toggleSelection, this leaves selectionMode as it is.
            state.copy(selectedIds = updated)
        }
    }

    fun selectAll() {
        _uiState.update { state ->
            state.copy(
                selectedIds = state.files.map { it.id }.toSet()
            )
        }
    }

    fun clearAllHistory() {
        viewModelScope.launch {
            val result = historyRepository.clearAllHistory()
            _uiState.update { state ->
                state.copy(
                    files = if (result.isSuccess) emptyList() else state.files,
                    selectionMode = false,
                    selectedIds = emptySet(),
                    actionMessage = if (result.isSuccess) "已清空历史记录"
                    else "清空失败：${result.exceptionOrNull()?.message ?: "请重试"}"
                )
            }
            loadHistory()
        }
    }

    fun deleteSelectedHistory() {
        val state = _uiState.value
        // The state is read before launching, and only selected ids that exist in files count, so
        // stale ids are ignored.
        val selectedFiles = state.files.filter { it.id in state.selectedIds }
        if (selectedFiles.isEmpty()) return
        val selectedIds = selectedFiles.map { it.id }.toSet()

        viewModelScope.launch {
            var failed = 0
            var skippedNoHistoryId = 0
            selectedFiles.forEach { item ->
                val historyId = item.historyId
                // Entries with no historyId cannot be deleted on the server. They are counted and
                // skipped.
                if (historyId.isNullOrBlank()) {
                    skippedNoHistoryId++
                    Log.w(TAG, "deleteHistory skipped: historyId missing for mediaId=${item.id}")
                    return@forEach
                }
                // Deletes run one at a time, one request per item.
                val result = historyRepository.deleteHistory(historyId)
                if (result.isFailure) {
                    failed++
                    Log.w(TAG, "deleteHistory failed for $historyId: ${result.exceptionOrNull()?.message}")
                }
            }
            _uiState.update { current ->
                val keepList = if (failed == 0 && skippedNoHistoryId == 0) {
                    current.files.filter { it.id !in selectedIds }
                } else {
                    current.files
                }
                val message = when {
                    skippedNoHistoryId > 0 && failed == 0 ->
                        "已删除 ${selectedFiles.size - skippedNoHistoryId} 条观看记录，${skippedNoHistoryId} 条无法删除"
                    // When there are both failures and skipped items, the failure message takes
                    // precedence.
                    failed > 0 -> "有 $failed 条删除失败，请重试"
                    else -> "已删除 ${selectedFiles.size} 条观看记录"
                }
                current.copy(
                    files = keepList,
                    selectionMode = false,
                    selectedIds = emptySet(),
                    actionMessage = message
                )
            }
            // Reloads so the list matches the server, including after partial failures.
            loadHistory()
        }
    }

    fun clearActionMessage() {
        // The UI calls this once the message has been shown, so it does not appear again.
        _uiState.update { it.copy(actionMessage = null) }
    }
}
