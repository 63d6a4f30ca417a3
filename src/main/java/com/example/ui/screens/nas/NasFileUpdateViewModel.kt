/*
 * Backs a NAS management screen by holding one NasStatsUiState flow and a toast flow, and every
 * change is made by copying the current state value. On creation it shows per-type counts and the
 * root saved in PrefManager, then asks the server for index status and lists the top directory.
 * Browsing goes through loadNasDirs, which rebuilds the directory options and breadcrumbs.
 * Choosing a root runs requestApplyNasRoot, an optional confirmation for empty directories, then
 * applyNasRoot, which can fall back to changing the read root and starting a sync.
 * startSyncAndPoll keeps at most one polling job, and when a sync finishes the counts are queried
 * again and saved back to preferences.
 */
package com.example.ui.screens.nas

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.MediaType
import com.example.data.local.PrefManager
import com.example.data.remote.ApiClient
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Extends AndroidViewModel so the Application can build PrefManager and ApiClient. All work is
 * launched in viewModelScope, so it is cancelled together with the model.
 */
class NasFileUpdateViewModel(application: Application) : AndroidViewModel(application) {

    private val prefManager = PrefManager(application)
    private val apiClient = ApiClient.getInstance(application)

    /**
     * Coroutines read _uiState.value again after each suspension before copying it, so fields they
     * do not set keep any changes made in the meantime.
     */
    private val _uiState = MutableStateFlow(NasStatsUiState())
    val uiState: StateFlow<NasStatsUiState> = _uiState.asStateFlow()

    /**
     * A MutableSharedFlow with no replay or buffer drops a message when nobody is collecting, and
     * emit suspends until the current collectors take it.
     */
    private val _toastEvent = MutableSharedFlow<String>()
    val toastEvent: SharedFlow<String> = _toastEvent.asSharedFlow()

    /**
     * Holds the running sync coroutine so that startSyncAndPoll can refuse to start a second loop
     * and onCleared can cancel it.
     */
    private var pollJob: Job? = null

    /**
     * The cached stats and saved root are applied synchronously before the two requests launch, so
     * the screen has values at once. refreshIndexStatus may overwrite nasRoot later.
     */
    init {
        loadCachedStats()
        loadSavedRoot()
        refreshIndexStatus()
        loadNasDirs("/")
    }

    private fun loadSavedRoot() {
        val saved = prefManager.getNasRoot()
        // rootProvided records whether any root was stored, and "/" is shown when none was.
        _uiState.value = _uiState.value.copy(
            nasRoot = saved ?: "/",
            rootProvided = saved != null
        )
    }

    /**
     * Reads the snapshot written by refreshStatsFromIndex. When no snapshot exists, hasData
     * becomes false instead of showing zero counts. Both branches clear syncRunning.
     */
    fun loadCachedStats() {
        if (prefManager.hasNasSyncStats()) {
            _uiState.value = _uiState.value.copy(
                totalFiles = prefManager.getNasTotalFiles(),
                stats = Stats(
                    video = prefManager.getNasStatsVideo(),
                    image = prefManager.getNasStatsImage(),
                    gif = prefManager.getNasStatsGif(),
                    txt = prefManager.getNasStatsTxt(),
                    other = prefManager.getNasStatsOther()
                ),
                scannedAt = formatScannedAt(prefManager.getNasScannedAt() ?: ""),
                syncRunning = false,
                hasData = true,
                errorMessage = null
            )
        } else {
            _uiState.value = _uiState.value.copy(
                syncRunning = false,
                hasData = false
            )
        }
    }

    /**
     * A thrown exception, a non-2xx response or a blank body each leave the state untouched, and
     * nothing is reported.
     */
    fun refreshIndexStatus() {
        viewModelScope.launch {
            val response = try {
                apiClient.apiService.getIndexStatus()
            } catch (e: Throwable) {
                null
            }

            val bodyStr = response?.body()?.string().orEmpty()
            if (response?.isSuccessful != true || bodyStr.isBlank()) return@launch

            try {
                val data = JSONObject(bodyStr)
                val index = data.optJSONObject("index") ?: JSONObject()
                // Each value is looked up at the top level first and then inside "index", so both
                // response shapes work. For example, {"index":{"root":"/mnt"}} gives root "/mnt".
                // A missing key yields "".
                val root = data.optString("root").ifBlank { index.optString("root") }
                val visibleRoot = data.optString("visibleRoot").ifBlank { index.optString("visibleRoot") }
                // A blank root is not saved, so a response without the field keeps the stored
                // root.
                if (root.isNotBlank()) {
                    prefManager.saveNasRoot(root)
                }
                // A missing key keeps its current value, except updating and etaSeconds, which
                // reset to false and 0. rootProvided can only turn true here.
                _uiState.value = _uiState.value.copy(
                    indexVersion = index.optInt("version", _uiState.value.indexVersion),
                    lastSyncedAt = formatScannedAt(index.optString("lastSyncedAt")).ifBlank { _uiState.value.lastSyncedAt },
                    updating = index.optBoolean("updating", false),
                    etaSeconds = index.optInt("etaSeconds", 0),
                    nasRoot = root.ifBlank { _uiState.value.nasRoot },
                    rootProvided = _uiState.value.rootProvided || root.isNotBlank(),
                    visibleRoot = visibleRoot.ifBlank { _uiState.value.visibleRoot }
                )
            } catch (e: Exception) {
                Log.w(TAG, "refreshIndexStatus parse error: ${e.message}")
            }
        }
    }

    /**
     * With no argument it reloads the current browsePath. A blank path means "/".
     */
    fun loadNasDirs(path: String = _uiState.value.browsePath) {
        val target = path.ifBlank { "/" }
        viewModelScope.launch {
            // dirsLoading is set before the request, and every exit below sets it back to false.
            _uiState.value = _uiState.value.copy(dirsLoading = true)

            val response = try {
                apiClient.apiService.getNasDirs(target)
            } catch (e: Throwable) {
                null
            }

            val bodyStr = response?.body()?.string().orEmpty()
            // On failure the previous options and browsePath remain on screen.
            if (response?.isSuccessful != true || bodyStr.isBlank()) {
                _uiState.value = _uiState.value.copy(dirsLoading = false)
                _toastEvent.emit("")
                return@launch
            }

            val list = ArrayList<NasDirOption>()
            try {
                val arr = JSONObject(bodyStr).optJSONArray("data")
                val n = arr?.length() ?: 0
                for (i in 0 until n) {
                    // Entries that are not objects are skipped, as are entries with blank names on
                    // the next line.
                    val obj = arr?.optJSONObject(i) ?: continue
                    val name = obj.optString("name").trim().trim(*charArrayOf())
                    if (name.isBlank()) continue
                    // At the root the child path is "/" + name, for example "/movies". Under "/a"
                    // it becomes "/a/movies".
                    val base = if (target == "/") "/" else target.trimEnd(*charArrayOf()) + "/"
                    list.add(
                        NasDirOption(
                            name = name,
                            path = base + name,
                            hasChildren = obj.optBoolean("hasChildren", false),
                            fileCount = obj.optInt("fileCount", 0)
                        )
                    )
                }
            } catch (e: Exception) {
                Log.w(TAG, "loadNasDirs parse error: ${e.message}")
            }
            // Entries parsed before an error are still shown
            _uiState.value = _uiState.value.copy(
                dirsLoading = false,
                dirOptions = list,
                browsePath = target,
                browseSegments = breadcrumbOf(target)
            )
        }
    }

    /**
     * Uses the full path that loadNasDirs stored in the option.
     */
    fun enterDir(option: NasDirOption) {
        loadNasDirs(option.path)
    }

    /**
     * The parent is the text before the last '/'. For "/a" that is "", which maps to "/". An empty
     * browsePath does nothing.
     */
    fun browseUp() {
        val current = _uiState.value.browsePath.trim(*charArrayOf())
        if (current.isEmpty()) return
        val parent = current.substringBeforeLast('/', "")
        val next = if (parent.isNotEmpty()) "/$parent" else "/"
        loadNasDirs(next)
    }

    /**
     * The root "/" is applied without a check. Any other path is first probed for its media total.
     */
    fun requestApplyNasRoot(path: String) {
        if (path.isBlank()) return

        if (path == "/") {
            applyNasRoot(path)
            return
        }
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(checkingEmpty = true)

            // -1 means the total is unknown: the request threw, failed, had a blank body or had no
            // "total" field. Only an exact 0 asks for confirmation, so errors never block
            // applying.
            val previewTotal = try {
                val resp = apiClient.apiService.getMediaList(path, null, 1, 1, null, 2)
                val body = resp.body()?.string().orEmpty()
                if (resp.isSuccessful && body.isNotBlank()) {
                    JSONObject(body).optInt("total", -1)
                } else {
                    -1
                }
            } catch (e: Throwable) {
                -1
            }

            // Cleared before branching, so both outcomes end the check indicator.
            _uiState.value = _uiState.value.copy(checkingEmpty = false)
            // An empty directory needs confirmation before it is applied
            if (previewTotal == 0) {
                // The path waits here until confirmPendingRoot or cancelPendingRoot is called.
                _uiState.value = _uiState.value.copy(pendingEmptyRoot = path)
            } else {
                applyNasRoot(path)
            }
        }
    }
    /**
     * The pending value is cleared before applying, so a repeated confirm finds null and returns.
     */
    fun confirmPendingRoot() {
        val pending = _uiState.value.pendingEmptyRoot ?: return
        _uiState.value = _uiState.value.copy(pendingEmptyRoot = null)
        applyNasRoot(pending)
    }

    fun cancelPendingRoot() {
        _uiState.value = _uiState.value.copy(pendingEmptyRoot = null)
    }

    /**
     * Tries setVisibleRoot first. That branch saves the path and refreshes index status without
     * starting a sync.
     */
    fun applyNasRoot(path: String) {
        if (path.isBlank()) return

        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true)

            val response = try {
                apiClient.apiService.setVisibleRoot(mapOf("root" to path))
            } catch (e: Throwable) {
                null
            }

            _uiState.value = _uiState.value.copy(isLoading = false)
            if (response?.isSuccessful == true) {
                prefManager.saveNasRoot(path)
                // nasRoot is replaced only when no root was known yet, while visibleRoot always
                // becomes the new path. The following refreshIndexStatus then loads the server's
                // values.
                _uiState.value = _uiState.value.copy(
                    nasRoot = if (_uiState.value.rootProvided) _uiState.value.nasRoot else path,
                    visibleRoot = path
                )
                _toastEvent.emit("用户可见范围已切换为 $path（即时生效）")
                refreshIndexStatus()
            } else {
                // A request that threw gives a null response and so code -1, which takes the last
                // branch.
                val code = response?.code() ?: -1
                // On these status codes fall back to setNasRoot and rebuild the index
                if (code == 404 || code == 405 || code == 501) {
                    val fallbackResp = try {
                        apiClient.apiService.setNasRoot(mapOf("root" to path))
                    } catch (e: Throwable) {
                        null
                    }
                    if (fallbackResp?.isSuccessful == true) {
                        prefManager.saveNasRoot(path)
                        // After the fallback the read root itself changed, so rootProvided is set
                        // and a sync is started to rebuild the index.
                        _uiState.value = _uiState.value.copy(nasRoot = path, rootProvided = true)
                        _toastEvent.emit("读取目录已切换，正在重建索引")
                        startSyncAndPoll()
                    } else {
                        _toastEvent.emit("${fallbackResp?.code() ?: "-"})")
                    }
                } else {
                    _toastEvent.emit("$code)")
                }
            }
        }
    }

    /**
     * emit suspends and this function does not, so the "already running" toast is sent from a
     * separate coroutine.
     */
    fun startSyncAndPoll() {
        if (pollJob?.isActive == true) {
            viewModelScope.launch { _toastEvent.emit("已有更新任务正在进行") }
            return
        }

        // Every counter is reset before the start request, so figures from an earlier run are not
        // shown.
        pollJob = viewModelScope.launch {
            _uiState.value = _uiState.value.copy(
                syncRunning = true,
                progress = 0,
                polling = true,
                syncError = "",
                processed = 0,
                syncTotal = 0,
                newlyAdded = 0,
                missingCount = 0,
                visitedDirs = 0,
                httpErrors = 0,
                timeoutCount = 0,
                filesFound = 0,
                updatedCount = 0
            )

            val start = try {
                apiClient.apiService.syncNasFiles()
            } catch (e: Throwable) {
                null
            }
            if (start?.isSuccessful != true) {
                _uiState.value = _uiState.value.copy(
                    syncRunning = false,
                    syncError = "${start?.code() ?: "-"})"
                )
                _toastEvent.emit("")
                return@launch
            }

            // The timeout is measured from a successful start, not from when the button was
            // pressed.
            val startedAt = System.currentTimeMillis()

            // Each pass waits first, so the first status request comes 2000 ms after start. With
            // the 10-minute cap that allows at most 600000 / 2000 = 300 status checks.
            while (true) {
                delay(POLL_INTERVAL_MS)
                // 先查超时：状态请求失败或返回空体时下面会 continue，不能跳过它
                if (System.currentTimeMillis() - startedAt > MAX_POLL_MS) {
                    _uiState.value = _uiState.value.copy(
                        syncRunning = false,
                        syncError = "轮询超时（任务可能仍在后台执行）"
                    )
                    _toastEvent.emit("更新仍在后台进行，请稍后返回查看")
                    break
                }
                // Retrofit's body() is null for a non-2xx response, so an error status becomes ""
                // and the loop waits for the next pass.
                val body = try {
                    apiClient.apiService.getNasSyncStatus().body()?.string().orEmpty()
                } catch (e: Throwable) {
                    ""
                }
                if (body.isBlank()) continue

                val data = try {
                    JSONObject(body)
                } catch (e: Throwable) {
                    null
                } ?: continue

                // A missing key keeps the current value. "total" feeds syncTotal and "updated"
                // feeds updatedCount.
                _uiState.value = _uiState.value.copy(
                    indexVersion = data.optInt("indexVersion", _uiState.value.indexVersion),
                    progress = data.optInt("progress", _uiState.value.progress),
                    processed = data.optInt("processed", _uiState.value.processed),
                    syncTotal = data.optInt("total", _uiState.value.syncTotal),
                    newlyAdded = data.optInt("newlyAdded", _uiState.value.newlyAdded),
                    missingCount = data.optInt("missingCount", _uiState.value.missingCount),
                    visitedDirs = data.optInt("visitedDirs", _uiState.value.visitedDirs),
                    httpErrors = data.optInt("httpErrors", _uiState.value.httpErrors),
                    timeoutCount = data.optInt("timeoutCount", _uiState.value.timeoutCount),
                    filesFound = data.optInt("filesFound", _uiState.value.filesFound),
                    updatedCount = data.optInt("updated", _uiState.value.updatedCount)
                )

                // Any other status, including a missing one, keeps polling until the timeout.
                when (data.optString("status")) {
                    "done" -> {
                        // If there is no finish time, the start time is shown instead.
                        val finishedAt = data.optString("finishedAt").ifBlank { data.optString("startedAt") }
                        val formatted = formatScannedAt(finishedAt)
                        _uiState.value = _uiState.value.copy(
                            syncRunning = false,
                            lastSyncedAt = formatted.ifBlank { _uiState.value.lastSyncedAt },
                            updating = false,
                            polling = false,
                            progress = 100
                        )

                        // Both calls launch their own coroutines in viewModelScope rather than
                        // inside pollJob, so they keep running after the break ends this loop.
                        refreshStatsFromIndex()
                        refreshIndexStatus()
                        _toastEvent.emit("${data.optInt("newlyAdded", 0)}${data.optInt("missingCount", 0)}")
                        break
                    }
                    "failed" -> {
                        val err = data.optString("error").ifBlank { "" }
                        _uiState.value = _uiState.value.copy(syncRunning = false, syncError = err)
                        _toastEvent.emit(err)
                        break
                    }
                }
            }
        }
    }

    /**
     * Runs the five count queries one after another. It gives up only when video, image and total
     * all return -1, and failed gif or txt counts are treated as 0.
     */
    fun refreshStatsFromIndex() {
        viewModelScope.launch {
            val video = countOf(MediaType.VIDEO.serverType)
            val image = countOf(MediaType.IMAGE.serverType)
            val gif = countOf(MediaType.GIF.serverType)
            val txt = countOf(MediaType.TEXT.serverType)
            val total = countOf(null)
            if (video < 0 && image < 0 && total < 0) return@launch

            val fixedVideo = video.coerceAtLeast(0)
            val fixedImage = image.coerceAtLeast(0)
            val fixedGif = gif.coerceAtLeast(0)
            val fixedTxt = txt.coerceAtLeast(0)
            val fixedTotal = total.coerceAtLeast(0)
            val typeSum = fixedVideo + fixedImage + fixedGif + fixedTxt
            // other is total minus the typed counts, floored at 0. For example, total 120 with
            // video 50, image 40, gif 5 and txt 5 gives typeSum 100 and other 20. If total failed,
            // overallTotal falls back to typeSum.
            val otherCount = (fixedTotal - typeSum).coerceAtLeast(0)
            val overallTotal = if (total < 0) typeSum + otherCount else total

            // The saved timestamp is the last sync time, or the current time when none is known.
            val ts = _uiState.value.lastSyncedAt.ifBlank { currentTimestamp() }
            prefManager.saveNasSyncStats(
                totalFiles = overallTotal,
                video = fixedVideo,
                image = fixedImage,
                gif = fixedGif,
                txt = fixedTxt,
                other = otherCount,
                scannedAt = ts
            )

            _uiState.value = _uiState.value.copy(
                totalFiles = overallTotal,
                stats = Stats(fixedVideo, fixedImage, fixedGif, fixedTxt, otherCount),
                scannedAt = ts,
                hasData = overallTotal > 0
            )
        }
    }

    /**
     * Reads only the "total" field of a media listing, and a null serverType counts every type.
     * Any failure gives -1, which the caller treats as unknown.
     */
    private suspend fun countOf(serverType: String?): Int {
        val response = try {
            apiClient.apiService.getMediaList("", serverType, 1, 1, null, 2)
        } catch (e: Throwable) {
            null
        }

        val body = response?.body()?.string().orEmpty()
        return if (response?.isSuccessful == true && body.isNotBlank()) {
            try {
                JSONObject(body).optInt("total", -1)
            } catch (e: Throwable) {
                -1
            }
        } else {
            -1
        }
    }

    /**
     * A blank input gives "". Otherwise the text after the first "." is dropped, the rest is
     * parsed as a T-separated local time and rewritten with a space. If parsing fails, the input
     * is returned unchanged.
     */
    private fun formatScannedAt(input: String): String {
        return try {
            if (input.isBlank()) return ""
            var t = input.substringBefore(".")
            t = t.substringBefore("")
            // A new SimpleDateFormat is created on each call because the class is not thread-safe
            // and calls come from several coroutines.
            val inFmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
            val date = inFmt.parse(t) ?: return input
            val outFmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            outFmt.format(date)
        } catch (e: Exception) {
            input
        }
    }

    /**
     * Cancels the poll loop explicitly before the base cleanup.
     */
    override fun onCleared() {
        pollJob?.cancel()
        super.onCleared()
    }

    /**
     * Each non-blank part is paired with the path made of it and all parts before it, each
     * prefixed by '/'. For example, parts a and b give (a, /a) and (b, /a/b).
     */
    private fun breadcrumbOf(path: String): List<Pair<String, String>> {
        val parts = path.trim(*charArrayOf()).split(*charArrayOf()).filter { it.isNotBlank() }
        var acc = ""
        return parts.map { part ->
            acc += "/$part"
            part to acc
        }
    }

    /**
     * Uses the same output pattern as formatScannedAt, so stored and server timestamps look alike.
     */
    private fun currentTimestamp(): String {
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        return fmt.format(Date())
    }

    companion object {
        private const val TAG = "NasFileUpdateVM"
        /**
         * Wait between status polls, and the total time the loop may wait before it stops and
         * reports that the task may still be running in the background.
         */
        private const val POLL_INTERVAL_MS = 2000L
        private const val MAX_POLL_MS = 10 * 60 * 1000L
    }
}
