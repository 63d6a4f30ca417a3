/*
 * Keeps the downloads screen state by merging a server task list with live per-task state from the
 * download engine, and exposes it as a StateFlow alongside a NAS reachability status.
 * loadDownloads stores the server list in serverTasks, and mergedTasks overlays engine state on it
 * each time the list or the engine states change. While any server task is downloading, a polling
 * coroutine refetches the list every two seconds and stops itself once none are. Pause, resume and
 * delete update the UI first, then call the repository and reload the list if that call fails.
 */
package com.example.ui.screens.media

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.DownloadRepository
import com.example.data.DownloadStatus
import com.example.data.DownloadTask
import com.example.data.NAS_STATUS_TIMEOUT_MS
import com.example.data.NasDeviceStatus
import com.example.data.download.DownloadEngine
import com.example.data.isNasAuthIssue
import com.example.data.remote.ApiClient
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class DownloadsViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        private const val TAG = "DownloadsViewModel"
        private const val POLL_INTERVAL_MS = 2_000L
    }

    private val apiClient = ApiClient.getInstance(application)
    private val downloadRepository = DownloadRepository.getInstance(application)
    private val downloadEngine = DownloadEngine.getInstance(application)

    /**
     * Starts as loading so the screen shows its loading state until the first fetch completes.
     */
    private val _uiState = MutableStateFlow(DownloadsUiState(isLoading = true))
    val uiState: StateFlow<DownloadsUiState> = _uiState.asStateFlow()

    /**
     * Reads ONLINE until the first checkNasStatus call finishes.
     */
    private val _nasStatus = MutableStateFlow(NasDeviceStatus.ONLINE)
    val nasStatus: StateFlow<NasDeviceStatus> = _nasStatus.asStateFlow()

    private var pollingJob: Job? = null
    /**
     * Last successful server list and the base for every merge; edits made only to uiState are
     * lost on the next applyTasks unless this list is changed too.
     */
    private var serverTasks: List<DownloadTask> = emptyList()

    init {
        checkNasStatus()
        loadDownloads()
        viewModelScope.launch {
            downloadEngine.states.collect {
                // Re-merges on every engine emission, but only while the displayed list is
                // non-empty, so an empty list stays empty, for example after deleteAllDownloads.
                if (_uiState.value.tasks.isNotEmpty()) applyTasks()
            }
        }
    }

    /*
     * 合并服务端列表 + 本地实时状态（速度/进度）
     */
    private fun mergedTasks(): List<DownloadTask> {
        val local = downloadEngine.states.value
        // With no engine state at all, the server list is shown unchanged.
        if (local.isEmpty()) return serverTasks
        return serverTasks.map { task ->
            val st = local[task.id] ?: return@map task
            // Any engine status other than the three listed counts as DOWNLOADING.
            val status =
                when (st.status) {
                    DownloadEngine.STATUS_COMPLETED -> DownloadStatus.COMPLETED
                    DownloadEngine.STATUS_PAUSED    -> DownloadStatus.PAUSED
                    DownloadEngine.STATUS_FAILED    -> DownloadStatus.FAILED
                    else        -> DownloadStatus.DOWNLOADING
                }
            // A server COMPLETED status always wins, and engine progress and total size are used
            // only when positive. Speed always comes from the engine, and downloadedBytes takes
            // the larger side, e.g. server 500 and engine 300 gives 500.
            task.copy(
                fileName = st.fileName.ifBlank { task.fileName },
                status = if (task.status == DownloadStatus.COMPLETED) DownloadStatus.COMPLETED else status,
                progress = if (st.progressPercent > 0) st.progressPercent else task.progress,
                speedBytesPerSec = st.speedBytesPerSec,
                totalSizeBytes = if (st.totalSizeBytes > 0) st.totalSizeBytes else task.totalSizeBytes,
                downloadedBytes = maxOf(task.downloadedBytes, st.downloadedBytes)
            )
        }
    }

    /**
     * A null loading keeps the current isLoading, and every call clears errorMessage.
     */
    private fun applyTasks(loading: Boolean? = null) {
        _uiState.update {
            it.copy(
                isLoading = loading ?: it.isLoading,
                tasks = mergedTasks(),
                errorMessage = null
            )
        }
    }

    /** 下载中时轮询服务端下载列表，没有下载中任务时停止 */
    fun startPolling() {
        // Allows only one polling coroutine at a time.
        if (pollingJob?.isActive == true) return
        pollingJob = viewModelScope.launch {
            while (isActive) {
                // The delay comes first, so the first refetch happens two seconds after polling
                // starts.
                delay(POLL_INTERVAL_MS)
                // A failed fetch is ignored and the loop simply waits and tries again.
                downloadRepository.fetchDownloads().onSuccess { tasks ->
                    serverTasks = tasks
                    applyTasks()
                    val downloading = tasks.any { it.status == DownloadStatus.DOWNLOADING }
                    // Ends polling once the server reports no downloading task, and clears the job
                    // so startPolling can launch a new one.
                    if (!downloading) {
                        pollingJob = null
                        return@launch
                    }
                }
            }
            pollingJob = null
        }
    }

    fun stopPolling() {
        // Cancels the loop and clears the reference, so the next startPolling call starts a fresh
        // job.
        pollingJob?.cancel()
        pollingJob = null
    }

    override fun onCleared() {
        super.onCleared()
        stopPolling()
    }

    /*
     * 检查 NAS 设备在线状态
     * - 鉴权类问题只提示，不判定断开
     */
    fun checkNasStatus() {
        viewModelScope.launch {
            try {
                // A timeout yields null and counts as DISCONNECTED, which is separate from the
                // OFFLINE reported by a reply.
                val response = withTimeoutOrNull(NAS_STATUS_TIMEOUT_MS) { apiClient.apiService.getNasStatus() }
                if (response == null) {
                    _nasStatus.value = NasDeviceStatus.DISCONNECTED
                } else if (isNasAuthIssue(response.code())) {
                    Log.w(TAG, "checkNasStatus: HTTP ${response.code()} 权限/Token 问题，不判定为断开")
                    _nasStatus.value = NasDeviceStatus.ONLINE
                } else {
                    val body = response.body()
                    if (response.isSuccessful && body != null) {
                        // The status comes from status, then data.status, then power, or an empty
                        // string if all are null. For example, "  Online " normalizes to "online"
                        // and gives ONLINE, and isOnline == true also gives ONLINE whatever the
                        // status text says.
                        val status = (body.status ?: body.data?.status ?: body.power).orEmpty()
                        val isOnline = body.isOnline ?: body.data?.isOnline
                        val normalized = status.trim().lowercase()
                        _nasStatus.value =
                            if (normalized == "online" || isOnline == true) NasDeviceStatus.ONLINE
                            else NasDeviceStatus.OFFLINE
                    } else {
                        // A non-success reply that is not an auth issue, or a reply with no body,
                        // means the device answered, so it reads OFFLINE.
                        _nasStatus.value = NasDeviceStatus.OFFLINE
                    }
                }
            } catch (e: Throwable) {
                // Any thrown error ends as DISCONNECTED, the same as a timeout.
                Log.w(TAG, "checkNasStatus exception: ${e.message}")
                _nasStatus.value = NasDeviceStatus.DISCONNECTED
            }
        }
    }

    /** 加载下载列表，有下载中任务时启动轮询 */
    fun loadDownloads() {
        viewModelScope.launch {
            // The loading flag is set and the old error cleared before the fetch starts.
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }

            downloadRepository.fetchDownloads()
                .onSuccess { tasks ->
                    serverTasks = tasks
                    _uiState.update {
                        it.copy(isLoading = false, tasks = mergedTasks(), errorMessage = null)
                    }
                    // Polling starts only when the server lists a downloading task, and
                    // startPolling ignores the call if a poll is already running.
                    if (tasks.any { it.status == DownloadStatus.DOWNLOADING }) startPolling()
                }
                .onFailure { error ->
                    _uiState.update {
                        // On failure the current tasks stay on screen and only the error message
                        // is set.
                        it.copy(
                            isLoading = false,
                            errorMessage = error.message ?: "加载下载列表失败",
                        )
                    }
                }
        }
    }

    /** 暂停下载 */
    fun pauseDownload(taskId: String) {
        viewModelScope.launch {
            // Only uiState changes here and serverTasks does not, so an engine emission that
            // re-merges can replace this PAUSED status.
            _uiState.update { state ->
                state.copy(
                    tasks = state.tasks.map { task ->
                        if (task.id == taskId) task.copy(status = DownloadStatus.PAUSED) else task
                    },
                    actionMessage = "已暂停下载",
                )
            }

            downloadRepository.pauseDownload(taskId)
                .onFailure { error ->
                    _uiState.update { state ->
                        state.copy(actionMessage = "暂停失败: ${error.message ?: "暂停失败"}")
                    }
                    // Reloading brings the displayed list back to the server's state after the
                    // failed pause.
                    loadDownloads()
                }
                .onSuccess {
                    // The check reads the displayed list, which already includes the PAUSED status
                    // set above.
                    if (_uiState.value.tasks.none { it.status == DownloadStatus.DOWNLOADING }) {
                        stopPolling()
                    }
                }
        }
    }

    /**
     * 继续下载：先更新 UI，再调用续传接口，成功后启动轮询。
     */
    fun resumeDownload(taskId: String) {
        // mediaId is read from the current list before any update, and is an empty string if the
        // task is not shown.
        val mediaId = _uiState.value.tasks.firstOrNull { it.id == taskId }?.mediaId.orEmpty()
        viewModelScope.launch {
            // UI 立即切换为“下载中”
            _uiState.update { state ->
                state.copy(
                    tasks = state.tasks.map { task ->
                        if (task.id == taskId) task.copy(status = DownloadStatus.DOWNLOADING) else task
                    },
                    actionMessage = "继续下载中",
                )
            }

            // 调用续传接口，失败时重新加载列表
            downloadRepository.resumeDownload(taskId, mediaId)
                .onFailure { error ->
                    _uiState.update { state ->
                        state.copy(actionMessage = "继续下载失败: ${error.message ?: "继续下载失败"}")
                    }
                    loadDownloads()
                }
                .onSuccess {
                    // Polling restarts even if it had stopped, and is a no-op if it is already
                    // running.
                    startPolling()
                }
        }
    }

    /**
     * 删除单条下载任务。
     */
    fun deleteDownload(taskId: String, deleteLocalFile: Boolean = true) {
        // The task and its local path are captured before the task is removed from the list below.
        val task = _uiState.value.tasks.firstOrNull { it.id == taskId }
        val localPath = downloadEngine.stateOf(taskId)?.localPath.orEmpty()

        viewModelScope.launch {
            _uiState.update { state ->
                state.copy(
                    tasks = state.tasks.filterNot { it.id == taskId },
                    actionMessage = "已删除下载任务",
                )
            }
            // The task is also dropped from serverTasks so that a later merge does not bring it
            // back.
            serverTasks = serverTasks.filterNot { it.id == taskId }

            downloadRepository.deleteDownload(taskId, deleteLocalFile)
                .onFailure { error ->
                    _uiState.update { state ->
                        state.copy(actionMessage = "删除失败: ${error.message ?: "删除失败"}")
                    }
                    loadDownloads()
                    // When the server delete fails, local cleanup is skipped.
                    return@launch
                }

            // Local cleanup happens only for a task that was on screen, and the downloaded-id
            // entry is removed even when local files are kept.
            if (task != null) {
                downloadRepository.removeDownloadedId(task.mediaId)
                if (deleteLocalFile) {
                    downloadRepository.deleteLocalFilesForTask(task.fileName, task.mediaId, localPath, task.id)
                }
            }
        }
    }

    /**
     * 清空全部下载任务，可选删除本地文件。
     */
    fun deleteAllDownloads(deleteLocalFiles: Boolean = true) {
        // Snapshot of the list taken before clearing, used afterwards for per-task cleanup.
        val tasks = _uiState.value.tasks
        if (tasks.isEmpty()) return

        viewModelScope.launch {
            // Polling stops first so that a running poll cannot refill the list that is cleared
            // next.
            stopPolling()
            _uiState.update { it.copy(tasks = emptyList(), actionMessage = "已删除全部下载任务") }
            serverTasks = emptyList()

            downloadRepository.clearAllDownloads()
                .onFailure { error ->
                    _uiState.update { it.copy(actionMessage = "清空失败: ${error.message ?: "删除失败"}") }
                    loadDownloads()
                    return@launch
                }

            // Each task's local path is read from the engine before forget drops that task's
            // state.
            tasks.forEach { task ->
                val localPath = downloadEngine.stateOf(task.id)?.localPath.orEmpty()
                // Forgotten, not only cancelled: an unfinished task's part file goes with it.
                downloadEngine.forget(task.id)
                downloadRepository.removeDownloadedId(task.mediaId)
                if (deleteLocalFiles) {
                    downloadRepository.deleteLocalFilesForTask(task.fileName, task.mediaId, localPath, task.id)
                }
            }
        }
    }

    /**
     * The UI calls this after it has shown the current action message.
     */
    fun clearActionMessage() {
        _uiState.update { it.copy(actionMessage = null) }
    }
}
