/*
 * Drives a folder-by-folder media browser for one media type. It tracks NAS reachability, loads
 * directory listings in fixed pages of 20 from the server, and can visit pages in a shuffled
 * order. When the server omits the dirs field, it falls back to filtering a full file list on the
 * client. Listing results feed a full viewer list and background thumbnail prefetching. All screen
 * state goes out through uiState, viewerFiles and nasStatus. Shuffle order, loaded files and
 * legacy caches are plain fields reset together by clearData.
 */
package com.example.ui.screens.media

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import coil.request.ImageRequest
import com.example.data.FolderItem
import com.example.data.HistoryRepository
import com.example.data.MediaFileItem
import com.example.data.MediaRepository
import com.example.data.MediaType
import com.example.data.NAS_STATUS_TIMEOUT_MS
import com.example.data.NasDeviceStatus
import com.example.data.isNasAuthIssue
import com.example.data.local.DisplayModeHolder
import com.example.data.local.PrefManager
import com.example.data.remote.ApiClient
import com.example.media.LocalThumbnailManager
import com.example.data.remote.NasStatusResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import retrofit2.Response

 /**
  * Navigation calls such as enterFolder, loadDirectory and loadNextPage start coroutines that
  * write uiState. Viewer calls such as openImage and playMedia only toggle the active* fields and,
  * except for text, trigger building the full viewer list.
  */
 class MediaBrowserViewModel(
        application: Application,
        val initialType: MediaType
        ) : AndroidViewModel(application) {

    /**
     * Public so the screen can reuse the same repository instance; it supplies paging,
     * full-directory fetches and stream URLs.
     */
    val mediaRepository = MediaRepository(application)
    /**
     * Shared loader whose imageLoader receives prefetched image and GIF thumbnails, and which
     * warms up video thumbnails.
     */
    val thumbnailManager = LocalThumbnailManager.getInstance(application)
    private val prefManager = PrefManager(application)
    /**
     * Receives reportMediaOpened for every image (at a valid index), GIF and text opened; videos
     * are not reported here.
     */
    private val historyRepository = HistoryRepository.getInstance(application)

    companion object {
        private const val NAS_STATUS_CACHE_MS = 120_000L // nas连接状态ms缓存
        // 服务端 `total` 缓存，按媒体类型与路径索引
        private val totalCache = mutableMapOf<String, Int>()
        // The key joins the type's apiType and the cleaned path, so the same folder under
        // different media types keeps separate totals. The map lives in the companion and is
        // shared by every instance in the process.
        private fun cacheKey(type: MediaType, path: String) = "${type.apiType}|$path"

        /** 进程内 NAS 最近一次在线的时间 */
        @Volatile
        private var nasOnlineAtMs: Long = 0L

        // Lets a new instance start as ONLINE instead of CHECKING if any instance saw the NAS
        // online within the cache window. For example, an online result 60 s ago gives ONLINE,
        // while one 130 s ago gives null.
        private fun cachedOnlineStatus(): NasDeviceStatus? {
            return if (System.currentTimeMillis() - nasOnlineAtMs < NAS_STATUS_CACHE_MS) {
                NasDeviceStatus.ONLINE
            } else {
                null
            }
        }
    }

    /**
     * Page count derived from the server total as ceil(total / 20), at least 1; it stays 0 while
     * unknown. A value above 1 enables shuffling.
     */
    private var totalPages = 0
    /**
     * Files shown in the grid in display order; they also form the head of the viewer list built
     * by mergeViewerOrder.
     */
    private val loadedFiles = mutableListOf<MediaFileItem>()

    // 旧的客户端聚合路径使用的全量缓存
    private var allMediaFilesCache: List<MediaFileItem> = emptyList()
    /**
     * Set on legacy full-list success and reset by clearData; nothing shown here reads it.
     */
    private var isDataLoaded = false
    /**
     * Legacy mode only: every file of the current folder after client-side filtering, from which
     * legacyLoadMore slices pages.
     */
    private var allFilesForCurrentDirectory: List<MediaFileItem> = emptyList()

    /** true=服务端无 dirs 字段，使用旧的客户端聚合 */
    private var legacyMode = false
    /**
     * Complete file list of the current folder for full-screen viewers, ordered with loaded grid
     * files first. It stays empty until a full-directory fetch succeeds.
     */
    private val _viewerFiles = MutableStateFlow<List<MediaFileItem>>(emptyList())
    val viewerFiles: StateFlow<List<MediaFileItem>> = _viewerFiles.asStateFlow()

    /** 打乱页码序列 + 游标（乱序浏览：循环翻新，无 last 限制） */
    private var pageSequence: List<Int> = emptyList()
    /**
     * -1 means no entry of pageSequence has been consumed yet; nextSequencePage pre-increments
     * before reading.
     */
    private var sequenceCursor = -1

    /**
     * At most one prefetch coroutine at a time; startDirectoryPrefetch cancels the previous one
     * before storing the new job.
     */
    private var prefetchJob: Job? = null

    /**
     * Volatile so a pause set by the UI is seen by the polling loop in waitWhilePrefetchPaused.
     */
    @Volatile
    private var prefetchPaused = false

    fun setPrefetchPaused(paused: Boolean) {
        prefetchPaused = paused
    }
    private val apiClient = ApiClient.getInstance(application)

    /**
     * Starts as the process-wide cached ONLINE when it is fresh, otherwise CHECKING until
     * fetchNasStatus finishes.
     */
    private val _nasStatus = MutableStateFlow(cachedOnlineStatus() ?: NasDeviceStatus.CHECKING)
    val nasStatus: StateFlow<NasDeviceStatus> = _nasStatus.asStateFlow()

    private val _uiState = MutableStateFlow(
        MediaBrowserUiState(mediaType = initialType, currentPath = "", pathSegments = emptyList())
    )
    val uiState: StateFlow<MediaBrowserUiState> = _uiState.asStateFlow()

    init {
        // Status is checked once per instance; later checks happen only through fetchNasStatus or
        // retryNow.
        fetchNasStatus()
    }

    fun fetchNasStatus() {
        viewModelScope.launch {
            try {
                // withTimeoutOrNull yields null only on timeout, because fetchNasStatusResponse
                // returns a non-null Response; a timeout is treated as DISCONNECTED.
                val resp = withTimeoutOrNull(NAS_STATUS_TIMEOUT_MS) { fetchNasStatusResponse() }
                if (resp == null) {
                    Log.w("MediaBrowserViewModel", "")
                    _nasStatus.value = NasDeviceStatus.DISCONNECTED
                    return@launch
                }
                // HTTP codes that isNasAuthIssue accepts mean the NAS answered, so the status is
                // set to ONLINE. nasOnlineAtMs is not refreshed in this case.
                if (isNasAuthIssue(resp.code())) {
                    Log.w("MediaBrowserViewModel", "fetchNasStatus: HTTP ${resp.code()} 权限/Token 问题，不判定为断开")
                    _nasStatus.value = NasDeviceStatus.ONLINE
                    return@launch
                }
                val body = resp.body()
                // Takes the first non-null of status, data.status, power and data.power, so a
                // top-level field wins over the nested one.
                val rawStatus = body?.status
                    ?: body?.data?.status
                    ?: body?.power
                    ?: body?.data?.power
                val statusLower = rawStatus?.trim()?.lowercase()
                val online = body?.isOnline
                    ?: body?.data?.isOnline
                // Decides only when a non-blank status string or an explicit isOnline flag exists.
                // Either one is enough for online: a status of " Online " normalises to "online",
                // and isOnline=true counts even if status says otherwise. Anything else here is
                // OFFLINE and wipes the loaded data.
                if (!statusLower.isNullOrBlank() || online != null) {
                    val isOnline = statusLower == "online" || online == true
                    if (isOnline) {
                        Log.d("MediaBrowserViewModel", "fetchNasStatus: NAS is online")
                        _nasStatus.value = NasDeviceStatus.ONLINE
                        nasOnlineAtMs = System.currentTimeMillis()
                    } else {
                        Log.w("MediaBrowserViewModel", "fetchNasStatus: NAS is offline (status=$statusLower, http=${resp.code()})")
                        _nasStatus.value = NasDeviceStatus.OFFLINE
                        clearData()
                    }
                    return@launch
                }
                // With no usable field, a successful response that has a body is read as OFFLINE
                // and clears data. An error code or a missing body only marks DISCONNECTED and
                // keeps the current list.
                if (resp.isSuccessful && body != null) {
                    Log.w("MediaBrowserViewModel", "fetchNasStatus: 响应无 status 字段，视为非在线")
                    _nasStatus.value = NasDeviceStatus.OFFLINE
                    clearData()
                } else {
                    Log.w("MediaBrowserViewModel", "fetchNasStatus: HTTP error ${resp.code()}")
                    _nasStatus.value = NasDeviceStatus.DISCONNECTED
                }
            } catch (e: Exception) {
                Log.e("MediaBrowserViewModel", "fetchNasStatus: error: ${e.message}", e)
                _nasStatus.value = NasDeviceStatus.DISCONNECTED
            }
        }
    }

    private suspend fun fetchNasStatusResponse(): Response<NasStatusResponse> {
        return apiClient.apiService.getNasStatus()
    }

    /**
     * The status check runs in its own coroutine, and the reload uses force=true so it does not
     * wait for the check or get blocked by a stale OFFLINE status.
     */
    fun retryNow() {
        _nasStatus.value = NasDeviceStatus.CHECKING
        fetchNasStatus()
        loadDirectory(path = _uiState.value.currentPath, page = 1, force = true)
    }

    /**
     * Resets everything tied to the current folder listing: paging, the shuffle sequence, legacy
     * caches, viewer list, open viewers and the prefetch job. currentPath, pathSegments and
     * mediaType are kept, so a later reload returns to the same folder.
     */
    fun clearData() {
        cancelPrefetch()
        allMediaFilesCache = emptyList()
        allFilesForCurrentDirectory = emptyList()
        isDataLoaded = false
        loadedFiles.clear()
        _viewerFiles.value = emptyList()
        legacyMode = false
        pageSequence = emptyList()
        sequenceCursor = -1
        totalPages = 0
        _uiState.update {
            it.copy(
                folders = emptyList(),
                files = emptyList(),
                isLoading = false,
                isLoadingMore = false,
                hasMore = false,
                errorMessage = null,
                isRefreshing = false,
                total = 0,
                canShuffle = false,
                isShuffling = false,
                activeVideo = null,
                activeImageIndex = null,
                activeGif = null,
                activeText = null
            )
        }
    }

    /**
     * 进入指定目录（空串=根目录）。force=true 时忽略 NAS 离线状态强制加载。
     */
    fun loadDirectory(path: String, page: Int = 1, force: Boolean = false) {
        // Only a known OFFLINE status blocks loading; CHECKING and DISCONNECTED still attempt the
        // request.
        if (!force && _nasStatus.value == NasDeviceStatus.OFFLINE) {
            Log.w("MediaBrowserViewModel", "loadDirectory aborted: NAS is offline")
            _uiState.update {
                it.copy(
                    errorMessage = "服务暂不可用，可联系管理员预定资源和提前恢复服务。"
                )
            }
            return
        }
        // Normalises input such as " /a/b/ " to "a/b" with segments ["a","b"]; an empty result
        // means the root.
        val clean = path.trim().trim('/')
        val segments = if (clean.isEmpty()) emptyList() else clean.split('/').filter { it.isNotBlank() }
        // Reloading the folder already on screen counts as a refresh only when it already has
        // files; an empty folder is treated like a fresh entry.
        val sameDirectory = clean == _uiState.value.currentPath && _uiState.value.files.isNotEmpty()

        if (page == 1) {
            // Any page-1 load supersedes running thumbnail prefetch, because the prefetch list is
            // based on the previous listing.
            cancelPrefetch()
            if (!sameDirectory) {
                // 预填总数（若本目录曾浏览过）
                totalPages = 0
                totalCache[cacheKey(_uiState.value.mediaType, clean)]?.let {
                    // Reuses a total seen earlier for this type and path so shuffling works from
                    // the first request. For example, a cached total of 45 gives ceil(2.25) = 3
                    // pages.
                    if (it > 0) totalPages = kotlin.math.ceil(it / 20.0).toInt().coerceAtLeast(1)
                }
                regenerateSequence()
            }
            // A new folder starts at the first page of a fresh shuffled sequence, or page 1 when
            // it has at most one page. A refresh reloads the page already shown, at least 1.
            val targetPage = if (!sameDirectory) nextSequencePage() else _uiState.value.currentPage.coerceAtLeast(1)
            if (!sameDirectory) {
                loadedFiles.clear()
                _viewerFiles.value = emptyList()
            }
            // On refresh the old files and folders stay visible and isLoading stays false, so only
            // the refresh indicator shows.
            _uiState.update {
                it.copy(
                    isLoading = !sameDirectory,
                    isLoadingMore = false,
                    currentPath = clean,
                    pathSegments = segments,
                    files = if (sameDirectory) it.files else emptyList(),
                    folders = if (sameDirectory) it.folders else emptyList(),
                    errorMessage = null,
                    currentPage = targetPage
                )
            }
            viewModelScope.launch { loadPageFromServer(clean, segments, targetPage, replace = true) }
            return
        }

        // page >= 2：交给分页策略
        if (legacyMode) {
            legacyLoadMore(page)
            return
        }
        if (loadedFiles.isNotEmpty()) {
            viewModelScope.launch { loadPageFromServer(clean, segments, page, replace = false) }
            return
        }
        // Without a first page there is nothing to append to, so paging is switched off instead of
        // loading page 2 alone.
        _uiState.update { it.copy(isLoadingMore = false, hasMore = false) }
    }

    /**
     * Lets the screen clear an error after showing it once, so the message does not reappear when
     * the state is collected again.
     */
    fun consumeErrorMessage() {
        if (_uiState.value.errorMessage != null) {
            _uiState.update { it.copy(errorMessage = null) }
        }
    }

    /** 下拉刷新：保留现有列表并重载第 1 页 */
    fun refreshCurrentDirectory() {
        // Guards against overlapping pulls; the flag is cleared when loadPageFromServer, the
        // legacy path or clearData finishes the load.
        if (_uiState.value.isRefreshing) return
        _uiState.update { it.copy(isRefreshing = true) }
        loadDirectory(path = _uiState.value.currentPath, page = 1, force = true)
    }

    /**
     * 远程分页加载。
     * @param replace true=替换当前列表（首屏或乱序翻新）；false=追加（继续浏览）。
     */
    private suspend fun loadPageFromServer(
        cleanPath: String,
        segments: List<String>,
        page: Int,
        replace: Boolean,
        emptyRetry: Int = 0
    ) {
        val type = _uiState.value.mediaType
        // Requests pages of 20, the same size used to compute totalPages and the legacy page
        // slices.
        val fetched = mediaRepository.fetchDirectoryPage(cleanPath, type, page, 20, "name")
        // 等待期间用户已进入别的目录：这份迟到的结果不再属于当前列表
        if (cleanPath != _uiState.value.currentPath) return
        fetched
            .onSuccess { result ->
                if (!result.hasServerDirs) {
                    // Once set, legacyMode stays on until clearData, so later page-2+ requests use
                    // legacyLoadMore for every folder.
                    legacyMode = true
                    Log.d("MediaBrowserViewModel", "响应无 dirs 字段，回退旧的全量聚合路径")
                    loadDirectoryLegacy(cleanPath, segments)
                    return
                }

                // Only a positive total updates the cache and page count; a 0 total keeps earlier
                // values.
                if (result.total > 0) {
                    totalCache[cacheKey(type, cleanPath)] = result.total
                    totalPages = kotlin.math.ceil(result.total / 20.0).toInt().coerceAtLeast(1)
                }
                val totalKnown = totalCache[cacheKey(type, cleanPath)] ?: 0

                // First visit to a folder with no cached total: page 1 was fetched only to learn
                // the total. For example, total 45 gives 3 pages and a sequence such as [2,1,3].
                // Page 2 is then fetched in its place, while a draw of 1 keeps this result.
                if (pageSequence.isEmpty() && totalPages > 1) {
                    regenerateSequence()
                    val seqPage = nextSequencePage()
                    if (seqPage != page) {
                        loadPageFromServer(cleanPath, segments, seqPage, replace = true)
                        return
                    }
                }

                // 乱序翻新落到空页（服务端页数与 total 不一致）→ 换下一页重试
                if (replace && pageSequence.isNotEmpty() && result.files.isEmpty() && emptyRetry < 5) {
                    val seqPage = nextSequencePage()
                    if (seqPage != page) {
                        loadPageFromServer(cleanPath, segments, seqPage, replace = true, emptyRetry = emptyRetry + 1)
                        return
                    }
                }

                // 乱序翻完一整轮后 hasMore=false，允许再次下拉触发新一轮乱序
                val morePages = if (pageSequence.isNotEmpty() && totalKnown > 0) {
                    if (replace) result.files.size < totalKnown
                    else loadedFiles.size + result.files.size < totalKnown
                } else {
                    result.hasMore
                }

                if (replace) {
                    // Replacing discards the previous page, so a shuffle shows only the newly
                    // drawn page.
                    loadedFiles.clear()
                    loadedFiles.addAll(result.files)
                    _uiState.update {
                        it.copy(
                            currentPath = cleanPath,
                            pathSegments = segments,
                            folders = result.folders,
                            files = loadedFiles.toList(),
                            isLoading = false,
                            isLoadingMore = false,
                            isRefreshing = false,
                            hasMore = morePages,
                            currentPage = page,
                            indexVersion = result.indexVersion,
                            total = totalKnown,
                            canShuffle = totalPages > 1,
                            isShuffling = false,
                            errorMessage = null
                        )
                    }
                    prefetchAfterPageLoaded()
                } else {
                    // Drops files already held by id, so overlapping or repeated pages do not
                    // duplicate grid entries.
                    val existing = loadedFiles.map { it.id }.toHashSet()
                    val newFiles = result.files.filter { it.id !in existing }
                    loadedFiles.addAll(newFiles)
                    _uiState.update {
                        it.copy(
                            files = loadedFiles.toList(),
                            isLoadingMore = false,
                            hasMore = morePages,
                            currentPage = page,
                            indexVersion = result.indexVersion,
                            total = totalKnown,
                            canShuffle = totalPages > 1,
                            isShuffling = false
                        )
                    }
                }
            }
            .onFailure { err ->
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        isLoadingMore = false,
                        isRefreshing = false,
                        isShuffling = false,
                        errorMessage = err.message ?: "加载媒体文件失败"
                    )
                }
            }
    }

    private fun regenerateSequence() {
        // The last page is always kept at the end, and the others are shuffled. For example, 4
        // pages can give [3,1,2,4]; 1 page or none gives an empty sequence, which disables
        // shuffle.
        pageSequence = if (totalPages <= 1) emptyList()
        // 打乱分页
        else (1 until totalPages).shuffled() + totalPages
            // 游标位置归零
        sequenceCursor = -1
    }

    // 继续随机页
    private fun nextSequencePage(): Int {
        if (pageSequence.isEmpty()) return 1
        // 已到达最后
        if (++sequenceCursor >= pageSequence.size) {
            regenerateSequence()
            sequenceCursor = 0
        }
        return pageSequence.getOrNull(sequenceCursor) ?: 1
    }

    /** 乱序：下拉刷新重新打乱分页并加载一页乱序内容（页码循环，无 last 上限） */
    fun shuffleToRandomPage() {
        val state = _uiState.value
        // 无数据/正在加载不重复触发
        if (pageSequence.isEmpty() || state.isLoading || state.isLoadingMore) return
        cancelPrefetch()
        val seqPage = nextSequencePage()
        _uiState.update {
            it.copy(
                isRefreshing = true,
                shuffleToken = it.shuffleToken + 1,
                isShuffling = true
            )
        }
        viewModelScope.launch {
            // Uses the path captured before launching, so a late result for another folder is
            // dropped by the path check in loadPageFromServer.
            loadPageFromServer(state.currentPath, state.pathSegments, seqPage, replace = true)
        }
    }

    // 页面加载后预取完整目录，再预热后续封面
    private fun prefetchAfterPageLoaded() {
        val path = _uiState.value.currentPath
        val type = _uiState.value.mediaType
        // Text items have no thumbnails or full-screen viewer list, so nothing is fetched for
        // them.
        if (type == MediaType.TEXT) return
        if (!DisplayModeHolder.current.allowsPrefetch) return
        viewModelScope.launch {
            // The full list is fetched once per folder, because clearData and folder changes empty
            // viewerFiles first.
            if (_viewerFiles.value.isEmpty()) {
                mediaRepository.fetchFullDirectory(path, type).onSuccess { full ->
                    if (_uiState.value.currentPath == path) {
                        _viewerFiles.value = mergeViewerOrder(full)
                    }
                }.onFailure {
                    Log.w("MediaBrowserViewModel", "prefetch full directory failed: ${it.message}")
                }
            }
            if (_uiState.value.currentPath == path) {
                startDirectoryPrefetch()
            }
        }
    }

    /** 列表加载完成后预取后续项封面 */
    fun startDirectoryPrefetch() {
        if (!DisplayModeHolder.current.allowsPrefetch) return
        val items = currentDirectoryItems()
        if (items.isEmpty()) return
        // Skips what the grid already shows, and at least the first 20. For example, with 20 shown
        // and 100 in the full list, items 20 to 99 are prefetched.
        val startIndex = _uiState.value.files.size.coerceAtLeast(20)
        val toPrefetch = items.drop(startIndex)
        if (toPrefetch.isEmpty()) return

        prefetchJob?.cancel()
        prefetchJob = viewModelScope.launch {
            val mediaType = _uiState.value.mediaType
            when (mediaType) {
                MediaType.VIDEO -> {
                    // Passes id and stream URL pairs plus two callbacks: one suspends while
                    // prefetch is paused, and one reports whether this job is still active.
                    thumbnailManager.warmUpVideoThumbnails(
                        toPrefetch.map { it.id to buildStreamUrl(it.id) },
                        { _, _, _, _ ->
                            // 暂停期间等待恢复
                            waitWhilePrefetchPaused(this)
                        },
                        { isPrefetchScopeActive(this) }
                    )
                }
                MediaType.IMAGE, MediaType.GIF -> {
                    // Memory and disk cache keys combine the type prefix, the id and the 360 size,
                    // so the same item gets the same key on every run.
                    val prefix = if (mediaType == MediaType.GIF) "gif_thumb_" else "img_thumb_"
                    val token = prefManager.getAccessToken()
                    for (item in toPrefetch) {
                        // 暂停期间等待恢复，恢复后继续处理当前项
                        waitWhilePrefetchPaused(this)
                        if (!isActive) break
                        val request = ImageRequest.Builder(getApplication<Application>())
                            .data(buildStreamUrl(item.id))
                            .apply {
                                // The bearer header is added only when a token exists; it is read
                                // once, before the loop.
                                if (!token.isNullOrBlank()) {
                                    addHeader("Authorization", "Bearer $token")
                                }
                            }
                            .size(360, 360)
                            .memoryCacheKey("${prefix}${item.id}_360")
                            .diskCacheKey("${prefix}${item.id}_360")
                            .build()
                        thumbnailManager.imageLoader.enqueue(request)
                        // Spaces out enqueues so a large folder does not submit hundreds of
                        // requests at once; the delay is also a cancellation point.
                        delay(60)
                    }
                }
                MediaType.TEXT -> Unit
            }
        }
    }

    private suspend fun waitWhilePrefetchPaused(scope: CoroutineScope) {
        // Polls every 120 ms; the loop also ends when the job is cancelled, so a paused prefetch
        // does not block cancellation.
        while (prefetchPaused && scope.isActive) {
            delay(120)
        }
    }

    private fun isPrefetchScopeActive(scope: CoroutineScope): Boolean {
        return scope.isActive
    }

    /** 取消正在进行的封面预取 */
    fun cancelPrefetch() {
        prefetchJob?.cancel()
        prefetchJob = null
    }

    private fun currentDirectoryItems(): List<MediaFileItem> {
        // Falls back to the grid files until a full-directory fetch fills viewerFiles.
        return _viewerFiles.value.takeIf { it.isNotEmpty() } ?: _uiState.value.files
    }

    // ── 旧的客户端聚合路径（服务端无 dirs 字段时回退）──
    private suspend fun loadDirectoryLegacy(cleanPath: String, segments: List<String>) {
        val type = _uiState.value.mediaType
        // Fetches every file of the media type and filters by folder locally; that happens in
        // applyDirectoryFilter.
        mediaRepository.fetchAllMediaFiles(type)
            .onSuccess { allFiles ->
                allMediaFilesCache = allFiles
                isDataLoaded = true
                // 迟到的全量结果不覆盖用户新进入的目录
                if (cleanPath == _uiState.value.currentPath) applyDirectoryFilter(cleanPath, segments, page = 1)
            }
            .onFailure { err ->
                allMediaFilesCache = emptyList()
                allFilesForCurrentDirectory = emptyList()
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        isLoadingMore = false,
                        isRefreshing = false,
                        errorMessage = err.message ?: "加载媒体文件失败"
                    )
                }
            }
    }

    private fun legacyLoadMore(page: Int) {
        if (allFilesForCurrentDirectory.isNotEmpty()) {
            // Shows the first page*20 items instead of one slice; for example, page 2 shows 40,
            // and hasMore stays true while the list holds more than 40.
            val start = page * 20
            val more = allFilesForCurrentDirectory.take(start)
            val morePages = allFilesForCurrentDirectory.size > start
            _uiState.update {
                it.copy(isLoadingMore = false, files = more, currentPage = page, hasMore = morePages)
            }
        } else {
            _uiState.update { it.copy(isLoadingMore = false, hasMore = false) }
        }
    }

    private fun mergeViewerOrder(full: List<MediaFileItem>): List<MediaFileItem> {
        // Puts the grid's files first, in grid order, then the rest of the full list. For example,
        // loaded [c,a] and full [a,b,c,d] give [c,a,b,d], so a grid index also indexes
        // viewerFiles.
        if (loadedFiles.isEmpty()) return full
        val loadedIds = loadedFiles.map { it.id }.toHashSet()
        val rest = full.filter { it.id !in loadedIds }
        return loadedFiles.toList() + rest
    }

    private fun prepareViewerFiles() {
        val path = _uiState.value.currentPath
        val type = _uiState.value.mediaType
        // Reorders an existing viewer list so pages appended or shuffled in since it was built
        // move to the front.
        if (_viewerFiles.value.isNotEmpty()) {
            _viewerFiles.value = mergeViewerOrder(_viewerFiles.value)
            return
        }
        viewModelScope.launch {
            // Unlike prefetchAfterPageLoaded, this result is published without re-checking the
            // current path.
            mediaRepository.fetchFullDirectory(path, type).onSuccess { full ->
                _viewerFiles.value = mergeViewerOrder(full)
                // 完整列表就绪后重新调度预取
                startDirectoryPrefetch()
            }.onFailure {
                Log.w("MediaBrowserViewModel", "prepareViewerFiles failed: ${it.message}")
            }
        }
    }

    private fun applyDirectoryFilter(cleanPath: String, segments: List<String>, page: Int) {
        // Shows the first 20 filtered files, with hasMore when more remain; later pages come from
        // legacyLoadMore.
        val filtered = mediaRepository.filterDirectoryFromFiles(cleanPath, allMediaFilesCache)
        allFilesForCurrentDirectory = filtered.allFiles
        val pageFiles = allFilesForCurrentDirectory.take(20)
        val hasMore = allFilesForCurrentDirectory.size > 20

        _uiState.update {
            it.copy(
                folders = filtered.folders,
                files = pageFiles,
                currentPath = cleanPath,
                pathSegments = segments,
                isLoading = false,
                isLoadingMore = false,
                isRefreshing = false,
                hasMore = hasMore,
                currentPage = page,
                errorMessage = null
            )
        }
    }

    /** 点击文件夹，进入子目录 */
    fun enterFolder(folder: FolderItem) {
        loadDirectory(path = folder.path, page = 1)
    }

    /** 点击面包屑，跳转 */
    fun navigateToBreadcrumb(segmentIndex: Int) {
        val segments = _uiState.value.pathSegments
        // An out-of-range index, including -1, goes to the root. For segments [a,b,c], index 1
        // gives "a/b".
        val newPath = if (segmentIndex < 0 || segmentIndex >= segments.size) {
            ""
        } else {
            segments.take(segmentIndex + 1).joinToString("/")
        }
        loadDirectory(path = newPath, page = 1)
    }

    /** 返回上一级，成功返回 true */
    fun navigateUp(): Boolean {
        // Back first closes any open viewer, then goes to the parent folder. It returns false only
        // at the root with no viewer open, so the caller can handle back itself.
        if (hasActiveViewer()) {
            closeAllViewers()
            return true
        }

        val segments = _uiState.value.pathSegments
        if (segments.isNotEmpty()) {
            val parentPath = segments.dropLast(1).joinToString("/")
            loadDirectory(path = parentPath, page = 1)
            return true
        }
        return false
    }

    /**
     * 加载下一页；乱序时取序列中的下一页，否则页码加一。
     */
    fun loadNextPage() {
        val state = _uiState.value
        // Stops concurrent or pointless requests; isLoadingMore is set before the load starts so
        // repeated scroll callbacks return early.
        if (state.isLoading || state.isLoadingMore || !state.hasMore) return
        _uiState.update { it.copy(isLoadingMore = true) }
        // Shuffled folders draw the next page from the sequence, which wraps into a new shuffle,
        // so the page can be lower than the current one.
        val nextPage = if (pageSequence.isNotEmpty()) nextSequencePage() else state.currentPage + 1
        // 乱序序列给出第 1 页时也是追加，不能走 loadDirectory 的第 1 页（进入/刷新）分支
        if (nextPage == 1) viewModelScope.launch { loadPageFromServer(state.currentPath, state.pathSegments, 1, replace = false) }
        else loadDirectory(path = state.currentPath, page = nextPage)
    }

    /** 媒体浏览窗格是否打开（用于返回键逐级退出） */
    fun hasActiveViewer(): Boolean {
        val state = _uiState.value
        return state.activeVideo != null ||
            state.activeImageIndex != null ||
            state.activeGif != null ||
            state.activeText != null
    }

    /** 根据 mediaId 打开视频浏览 */
    fun playVideo(mediaId: String) {
        // Looks in the grid, then the legacy folder list, then the legacy full cache. If none has
        // the id, a placeholder with empty name and path is opened.
        val file = _uiState.value.files.find { it.id == mediaId }
            ?: allFilesForCurrentDirectory.find { it.id == mediaId }
            ?: allMediaFilesCache.find { it.id == mediaId }
            ?: MediaFileItem(
                id = mediaId,
                name = "",
                path = "",
                type = "video",
                sizeBytes = 0L,
                formattedSize = ""
            )
        openVideo(file)
    }

    fun playMedia(item: MediaFileItem) {
        when (_uiState.value.mediaType) {
            MediaType.VIDEO -> playVideo(item.id)
            MediaType.IMAGE -> {
                // An item not in the grid opens the first image instead.
                val index = _uiState.value.files.indexOfFirst { it.id == item.id }
                openImage(if (index >= 0) index else 0)
            }
            MediaType.GIF -> openGif(item)
            MediaType.TEXT -> openText(item)
        }
    }

    fun openVideo(file: MediaFileItem) {
        // Image, GIF and video viewers use viewerFiles, so it is built or reordered before the
        // viewer opens; text viewers skip this.
        prepareViewerFiles()
        _uiState.update { it.copy(activeVideo = file) }
    }

    /** 根据 index 打开图片浏览 */
    fun openImage(index: Int) {
        // History is reported only when the index hits a grid file; the viewer still opens at that
        // index.
        _uiState.value.files.getOrNull(index)?.let { historyRepository.reportMediaOpened(it.id) }
        prepareViewerFiles()
        _uiState.update { it.copy(activeImageIndex = index) }
    }

    fun openGif(file: MediaFileItem) {
        historyRepository.reportMediaOpened(file.id)
        prepareViewerFiles()
        _uiState.update { it.copy(activeGif = file) }
    }

    fun openText(file: MediaFileItem) {
        historyRepository.reportMediaOpened(file.id)
        _uiState.update { it.copy(activeText = file) }
    }

    /**
     * Clears all four viewer fields together, so hasActiveViewer is false afterwards.
     */
    fun closeAllViewers() {
        _uiState.update {
            it.copy(
                activeVideo = null,
                activeImageIndex = null,
                activeGif = null,
                activeText = null
            )
        }
    }

    /** 构造媒体流链接 */
    fun buildStreamUrl(mediaId: String): String = mediaRepository.buildStreamUrl(mediaId)

    override fun onCleared() {
        // Stops the prefetch job and drops its reference before the ViewModel is discarded.
        cancelPrefetch()
        super.onCleared()
    }
}
