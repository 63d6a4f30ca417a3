/*
 * Drives a video feed screen. It checks the NAS device status, loads a random page of videos into
 * a shared player and appends further pages as the user scrolls. It also forwards favorite and
 * download actions to their repositories and reports the outcome as toast text. State is exposed
 * as read-only StateFlows backed by private mutable flows, and one-off messages go through a
 * SharedFlow. A status check that finds the NAS offline or unreachable clears the list, and both
 * loaders refuse to run while the status is OFFLINE. currentPage, savedIndex and loadMoreJob link
 * full reloads to appended pages, so a reload cancels any pending append.
 */
package com.example.ui.screens.main

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.DownloadRepository
import com.example.data.FavoriteRepository
import com.example.data.HistoryRepository
import com.example.data.IndexUpdatingException
import com.example.data.LocationManager
import com.example.data.NAS_STATUS_TIMEOUT_MS
import com.example.data.NasDeviceStatus
import com.example.data.VideoRepository
import com.example.data.isNasAuthIssue
import com.example.data.remote.ApiClient
import com.example.player.VideoPlayerManager
import kotlin.random.Random
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Every coroutine here runs in viewModelScope, so all of them are cancelled when the ViewModel is
 * cleared.
 */
class VideoFeedViewModel(application: Application) : AndroidViewModel(application) {

    private val apiClient = ApiClient.getInstance(application)
    private val videoRepository = VideoRepository(application)
    /**
     * The player shares the videoRepository instance used for fetching pages, and it is released
     * in onCleared.
     */
    val playerManager = VideoPlayerManager(application, videoRepository)
    val favoriteRepository = FavoriteRepository.getInstance(application)
    val downloadRepository = DownloadRepository.getInstance(application)
    private val historyRepository = HistoryRepository.getInstance(application)

    /**
     * Both sets are re-exposed unchanged from the repositories, so toggles and downloads show up
     * without any extra state here.
     */
    val favoriteIds: StateFlow<Set<String>> = favoriteRepository.favoriteIds
    val downloadedIds: StateFlow<Set<String>> = downloadRepository.downloadedIds

    /**
     * The flow has no replay or buffer, so a message emitted while nothing collects is dropped,
     * and emit waits for active collectors.
     */
    private val _toastEvent = MutableSharedFlow<String>()
    val toastEvent: SharedFlow<String> = _toastEvent.asSharedFlow()

    /**
     * Stays CHECKING until the first fetchNasStatus finishes, and is set back to it by retryNow.
     */
    private val _nasStatus = MutableStateFlow(NasDeviceStatus.CHECKING)
    val nasStatus: StateFlow<NasDeviceStatus> = _nasStatus.asStateFlow()

    private val _uiState = MutableStateFlow<VideoFeedUiState>(VideoFeedUiState.Loading)
    val uiState: StateFlow<VideoFeedUiState> = _uiState.asStateFlow()

    /**
     * Set to true only by a group change, and cleared by the refreshGroup callback, an empty or
     * failed result, or clearVideos.
     */
    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing: StateFlow<Boolean> = _isRefreshing.asStateFlow()

    /** 定位权限是否已授予 */
    private val _locationGranted = MutableStateFlow(LocationManager.hasLocationPermission(application))
    val locationGranted: StateFlow<Boolean> = _locationGranted.asStateFlow()

    private val _isLoadingMore = MutableStateFlow(false)
    val isLoadingMore: StateFlow<Boolean> = _isLoadingMore.asStateFlow()
    /**
     * Turns false once an appended page brings nothing new, and is reset to true on every full
     * reload.
     */
    private val _hasMore = MutableStateFlow(true)
    /**
     * Set randomly on a group change, and advanced by one only when an append actually adds
     * videos.
     */
    private var currentPage = 1
    /**
     * Keeps the running append so a full reload can cancel it before its page lands on the new
     * list.
     */
    private var loadMoreJob: Job? = null

    /** 最近一次上报的播放下标（非换组重新加载时用于恢复位置） */
    private var savedIndex = 0

    /** 是否已成功加载过列表（首次加载时重置已上报会话） */
    private var hasLoadedOnce = false

    /** 列表加载完成后的恢复下标 */
    private val _restoreIndex = MutableStateFlow(0)
    val restoreIndex: StateFlow<Int> = _restoreIndex.asStateFlow()

    /** 列表代次：每次加载出新列表时自增 */
    private val _listGeneration = MutableStateFlow(0)
    /**
     * Incremented only by a non-empty loadVideos success, never by appends, so the UI can tell a
     * fresh list from a longer one.
     */
    val listGeneration: StateFlow<Int> = _listGeneration.asStateFlow()

    /**
     * The status check and the favorites fetch start concurrently, and no video list is loaded
     * here.
     */
    init {
        fetchNasStatus()
        fetchFavorites()
    }

    /** 重新检查定位权限 */
    fun refreshLocationPermission() {
        _locationGranted.value = LocationManager.hasLocationPermission(getApplication())
    }

    /** 从服务端拉取收藏列表 */
    fun fetchFavorites() {
        viewModelScope.launch {
            favoriteRepository.fetchFavorites()
        }
    }

    /** 收藏/取消收藏，并提示结果 */
    fun toggleFavorite(mediaId: String) {
        viewModelScope.launch {
            // The state is read before toggling, so a failure names the intended action; for
            // example, failing on a favorited item yields "取消收藏失败: …".
            val wasFavorite = favoriteRepository.isFavorite(mediaId)
            favoriteRepository.toggleFavorite(mediaId)
                .onSuccess { nowFavorite ->
                    _toastEvent.emit(if (nowFavorite) "已收藏" else "已取消收藏")
                }
                .onFailure { e ->
                    val verb = if (wasFavorite) "取消收藏失败" else "收藏失败"
                    _toastEvent.emit("$verb: ${e.message ?: "网络异常"}")
                }
        }
    }

    /** 下载视频 */
    fun downloadVideo(mediaId: String) {
        viewModelScope.launch {
            // 前端先做单条去重
            if (downloadRepository.isDownloaded(mediaId)) {
                _toastEvent.emit("已在下载中")
                return@launch
            }
            // A success returning false gets the same message as the local duplicate check above.
            downloadRepository.downloadMedia(mediaId)
                .onSuccess { added ->
                    _toastEvent.emit(if (added) "已加入下载队列" else "已在下载中")
                }
                .onFailure { e ->
                    _toastEvent.emit("加入下载队列失败: ${e.message ?: "网络异常"}")
                }
        }
    }

    fun fetchNasStatus() {
        viewModelScope.launch {
            try {
                // On timeout withTimeoutOrNull returns null instead of throwing, which leads to
                // the DISCONNECTED branch below.
                val response = withTimeoutOrNull(NAS_STATUS_TIMEOUT_MS) {
                    apiClient.apiService.getNasStatus()
                }

                if (response == null) {
                    Log.w("VideoFeedViewModel", "fetchNasStatus: timeout after 10000ms")
                    _nasStatus.value = NasDeviceStatus.DISCONNECTED
                    clearVideos()
                    return@launch
                }

                // 权限或 token 问题，不等于「NAS 断开连接」
                if (isNasAuthIssue(response.code())) {
                    Log.w("VideoFeedViewModel", "fetchNasStatus: HTTP ${response.code()} 权限/Token 问题，不判定为断开")
                    _nasStatus.value = NasDeviceStatus.ONLINE
                    return@launch
                }

                val body = response.body()
                // The first non-null value wins, in this order: status, data.status, power,
                // data.power; for example, data.status " Online " becomes "online".
                val statusStr = body?.status
                    ?: body?.data?.status
                    ?: body?.power
                    ?: body?.data?.power
                val statusValue = statusStr?.trim()?.lowercase()
                val onlineFlag = body?.isOnline ?: body?.data?.isOnline
                // Either a non-blank status string or an explicit isOnline flag counts as a status
                // signal.
                val hasStatusField = (statusValue != null && statusValue.isNotBlank()) || onlineFlag != null

                // 明确在线：status=online 或 online 为 true
                if (statusValue == "online" || onlineFlag == true) {
                    Log.d("VideoFeedViewModel", "fetchNasStatus: NAS is online")
                    _nasStatus.value = NasDeviceStatus.ONLINE
                    return@launch
                }

                // 明确离线：有状态字段但不是 online
                if (hasStatusField && statusValue != "online") {
                    Log.w("VideoFeedViewModel", "fetchNasStatus: NAS is offline (status=$statusValue, http=${response.code()})")
                    _nasStatus.value = NasDeviceStatus.OFFLINE
                    clearVideos()
                    return@launch
                }

                // 响应成功但没有任何 status 字段：视为非在线
                if (response.isSuccessful && body != null) {
                    Log.w("VideoFeedViewModel", "fetchNasStatus: 响应无 status 字段，视为非在线")
                    _nasStatus.value = NasDeviceStatus.OFFLINE
                    clearVideos()
                    return@launch
                }

                // 服务器错误或网络问题：视为断开
                Log.w("VideoFeedViewModel", "fetchNasStatus: HTTP error ${response.code()}")
                _nasStatus.value = NasDeviceStatus.DISCONNECTED
                clearVideos()
            } catch (e: Exception) {
                // Cancellation is rethrown so that clearing the ViewModel is not recorded as a
                // DISCONNECTED NAS.
                if (e is CancellationException) throw e
                Log.e("VideoFeedViewModel", "fetchNasStatus: error: ${e.message}", e)
                _nasStatus.value = NasDeviceStatus.DISCONNECTED
                clearVideos()
            }
        }
    }
    
    /**
     * 用户手动点击"立即重试"
     */
    fun retryNow() {
        // Set synchronously so the UI shows CHECKING before the launched request completes.
        _nasStatus.value = NasDeviceStatus.CHECKING
        fetchNasStatus()
        // 同时尝试重试当前视频
        playerManager.retryCurrentVideo()
    }

    /**
     * 清除所有视频列表（NAS 不可用时调用）
     */
    fun clearVideos() {
        // The UI goes to Empty and the player is emptied, and both progress flags are cleared so
        // no indicator stays on.
        _uiState.value = VideoFeedUiState.Empty
        playerManager.pause()
        playerManager.setVideos(emptyList())
        _isRefreshing.value = false
        _isLoadingMore.value = false
    }
    
    /**
     * 上报当前播放下标，更新 savedIndex 与恢复下标。
     */
    fun onPlaybackIndexChanged(index: Int) {
        // Negative indexes are ignored, and savedIndex and restoreIndex always hold the same last
        // reported value.
        if (index < 0) return
        savedIndex = index
        _restoreIndex.value = index
    }

    /**
     * 加载视频列表；isNewGroup 为 true 时随机换一页并从第一条开始。
     */
    fun loadVideos(isNewGroup: Boolean = false) {
        // NAS 离线时不能获取视频
        if (_nasStatus.value == NasDeviceStatus.OFFLINE) {
            Log.w("VideoFeedViewModel", "Cannot load videos: NAS is offline")
            return
        }
        // 非换组且列表已就绪时不重新拉取，保持当前播放位置
        if (!isNewGroup && _uiState.value is VideoFeedUiState.Success && playerManager.videoList.value.isNotEmpty()) {
            Log.d("VideoFeedViewModel", "loadVideos 跳过：列表已就绪，保持当前播放位置 ${playerManager.currentPosition.value}")
            return
        }
        // Stays a first load until a non-empty list succeeds, so an empty result resets the
        // reported session again next time.
        val isFirstLoad = !hasLoadedOnce
        if (isNewGroup || isFirstLoad) {
            historyRepository.resetReportedSession()
        }
        viewModelScope.launch {
            if (isNewGroup) {
                _isRefreshing.value = true
                // The result ranges from 1 to 19, since the upper bound is exclusive.
                currentPage = Random.nextInt(1, 20)
                _restoreIndex.value = 0
            } else {
                // 非换组：进入加载中
                _uiState.value = VideoFeedUiState.Loading
                // 恢复到刚才播放的视频；只限定下限，上限在拿到列表后再校正
                savedIndex = savedIndex.coerceAtLeast(0)
                _restoreIndex.value = savedIndex
            }
            _hasMore.value = true
            // 旧列表的加载更多作废，免得它的页追加到新列表
            loadMoreJob?.cancel()
            _isLoadingMore.value = false

            Log.d("VideoFeedViewModel", "Loading videos for page $currentPage, isNewGroup=$isNewGroup")
            // A plain reload refetches currentPage; for example, after a group on page 5 and two
            // appends it fetches page 7.
            val result = videoRepository.fetchRandomVideos(currentPage)
            
            result.onSuccess { videos ->
                if (videos.isEmpty()) {
                    _uiState.value = VideoFeedUiState.Empty
                    playerManager.setVideos(emptyList())
                    _isRefreshing.value = false
                } else {
                    // The saved index is clamped to the new list; for example, savedIndex 12 with
                    // 8 videos resolves to 7.
                    val resolvedIndex = if (isNewGroup) 0 else savedIndex.coerceIn(0, videos.lastIndex)
                    _restoreIndex.value = resolvedIndex
                    _uiState.value = VideoFeedUiState.Success(videos)
                    if (isNewGroup) {
                        // Only this branch set isRefreshing, so only it needs the callback to
                        // clear the flag once the player has switched groups.
                        playerManager.refreshGroup(videos) { _isRefreshing.value = false }
                    } else {
                        playerManager.setVideos(videos, resolvedIndex)
                    }
                    hasLoadedOnce = true
                    _listGeneration.value += 1
                }
            }
            result.onFailure { error ->
                Log.e("VideoFeedViewModel", "Failed to load videos: ${error.message}", error)
                // 仅当 current UI 不是 Success 时才改成 Error，避免覆盖已有数据
                if (_uiState.value !is VideoFeedUiState.Success) {
                    _uiState.value =
                        VideoFeedUiState.Error(error.localizedMessage ?: "加载失败，请重试")
                }
                _isRefreshing.value = false
            }
        }
    }

    /**
     * 滑到当前列表末尾时，带上最后一条的 id 请求下一页，去重后追加到列表；
     * 没有新数据时停止继续加载。
     */
    fun loadMoreVideos() {
        if (_nasStatus.value == NasDeviceStatus.OFFLINE) return
        if (_isLoadingMore.value || !_hasMore.value) return
        // Appends only extend a Success list, so nothing happens while loading, empty or in error.
        val current = (_uiState.value as? VideoFeedUiState.Success) ?: return
        _isLoadingMore.value = true
        val nextPage = currentPage + 1
        // The next page is requested after the last id in the list, and afterId is null if the
        // list is empty.
        val afterId = current.videos.lastOrNull()?.id
        Log.d("VideoFeedViewModel", "loadMoreVideos: 请求第 $nextPage 段（afterId=$afterId，当前 ${current.videos.size} 条）")
        loadMoreJob = viewModelScope.launch {
            val result = videoRepository.fetchRandomVideos(nextPage, afterId)
            result.onSuccess { newVideos ->
                val prevList = (_uiState.value as? VideoFeedUiState.Success)?.videos ?: emptyList()
                val prevIds = prevList.map { it.id }.toHashSet()
                // 过滤掉已在列表中的视频
                val toAppend = newVideos.filter { it.id !in prevIds }
                if (toAppend.isEmpty()) {
                    Log.d("VideoFeedViewModel", "loadMoreVideos: 第 $nextPage 页无新数据，停止加载")
                    // An all-duplicate or empty page stops further appends until a full reload
                    // sets hasMore back to true, and currentPage is left unchanged.
                    _hasMore.value = false
                } else {
                    currentPage = nextPage
                    val combined = prevList + toAppend
                    val currentPos = playerManager.currentPosition.value.toInt()
                    // The playing position is kept and clamped to the longer list; for example,
                    // position 3 in 10 combined videos stays at 3.
                    val safePos = currentPos.coerceIn(0, combined.lastIndex.coerceAtLeast(0))
                    _uiState.value = VideoFeedUiState.Success(combined)
                    playerManager.setVideos(combined, safePos)
                    Log.d("VideoFeedViewModel", "loadMoreVideos: 追加 ${toAppend.size} 条，共 ${combined.size} 条")
                }
                _isLoadingMore.value = false
            }
            // hasMore stays true on failure, so the next scroll to the end tries the same page
            // again.
            result.onFailure { error ->
                Log.w("VideoFeedViewModel", "loadMoreVideos failed: ${error.message}")
                /* 静默失败：不设 _hasMore=false，不改 _uiState、不影响当前播放。 */
                _isLoadingMore.value = false
                // 索引更新中：Toast 提示，不阻塞
                if (error is IndexUpdatingException) {
                    _toastEvent.emit(error.message ?: "索引更新中，请稍后重试")
                }
            }
        }
    }

    fun changeGroup() {
        // A group change always reloads: it skips the ready-list shortcut and sets a fresh random
        // page.
        loadVideos(true)
    }
    
    override fun onCleared() {
        super.onCleared()
        // The player is released here because it lives only as long as this ViewModel.
        playerManager.release()
    }

    companion object {
        private const val TAG = "VideoFeedViewModel"
    }
}
