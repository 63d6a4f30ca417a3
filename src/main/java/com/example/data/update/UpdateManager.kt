/*
 * Runs the app's self-update flow as a singleton. It fetches a version JSON over HTTP and compares
 * its versionCode with the installed one. The system DownloadManager then downloads the APK into a
 * public Downloads subfolder, the file's SHA-256 is checked, and the system installer is opened
 * through a FileProvider URI. Every step is reported through the uiState flow, the hasNewVersion
 * flag and one-shot event strings. A one-second polling coroutine and handleDownloadComplete both
 * lead to the same success and failure handlers, and an atomic flag makes the finish path run once
 * per download. init must run first, because many public calls return early while appContext is
 * null.
 */
package com.example.data.update

import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import java.io.InputStream
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * The object keeps a Context for the process lifetime, but init stores only the application
 * context in it.
 */
@SuppressLint("StaticFieldLeak")
object UpdateManager {

    private const val TAG = "UpdateManager"

    /** JSON 服务器地址 */
    const val VERSION_JSON_URL = "https://updates.example/downloads/version.json"

    /** 5 秒网络超时 */
    private const val TIMEOUT_SECONDS = 5L

    /** 两次自动检查之间的最小间隔（避免频繁打扰服务器） */
    private const val CHECK_THROTTLE_MS = 30L * 60L * 1000L

    /** 用户主动点"以后再说"后忽略此版本的时长（24 小时） */
    private const val IGNORE_WINDOW_MS = 24L * 60L * 60L * 1000L

    /** 下载进度轮询间隔 */
    private const val PROGRESS_POLL_INTERVAL_MS = 1000L

    /** FileProvider 授权 */
    const val FILE_PROVIDER_AUTHORITY = "com.aistudio.yellowfish.vmyq.fileprovider"

    /** 公开下载目录下的二级目录 */
    const val APK_DIR_NAME = "小木鱼"

    /** APK MIME 类型 */
    private const val APK_MIME = "application/vnd.android.package-archive"

    // ─── 内部依赖 ────────────────────────────────────────────────────────
    @Volatile private var appContext: Context? = null
    /**
     * Stays null until init. Calls through it then fall back to the default JSON URL or a false
     * ignore check, or do nothing.
     */
    @Volatile private var prefs: UpdatePrefs? = null

    @Volatile private var initialized = false

    /**
     * SupervisorJob keeps one failed check or poll coroutine from cancelling the others. All
     * network, hashing and polling work runs on the IO dispatcher.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Built on first use. Connect, read and write each have a 5 s limit, and the whole call has 15
     * s (TIMEOUT_SECONDS * 3).
     */
    private val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .writeTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .callTimeout(TIMEOUT_SECONDS * 3, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .followRedirects(true)
            .build()
    }

    // ─── 状态流 ──────────────────────────────────────────────────────────
    /** 当前 UI 状态（默认 Idle） */
    private val _uiState = MutableStateFlow<UpdateUiState>(UpdateUiState.Idle)
    /**
     * The single state for the update dialog. Most public actions read its current value first and
     * act only in one particular state.
     */
    val uiState: StateFlow<UpdateUiState> = _uiState.asStateFlow()

    /** 是否有可用的新版本 */
    private val _hasNewVersion = MutableStateFlow(false)
    /**
     * Drives the new-version badge separately from the dialog. It is set when the remote
     * versionCode is newer and cleared when it is not, or once the installer has been launched.
     */
    val hasNewVersion: StateFlow<Boolean> = _hasNewVersion.asStateFlow()

    /** 一次性事件（如「下载失败」Toast） */
    private val _events = MutableSharedFlow<String>(extraBufferCapacity = 8)
    /**
     * With no collectors, emitted strings are dropped. With collectors, up to 8 wait in the
     * buffer, and tryEmit returns false instead of suspending once the buffer is full.
     */
    val events: SharedFlow<String> = _events.asSharedFlow()

    // ─── 下载状态机字段 ──────────────────────────────────────────────────
    @Volatile private var currentDownloadId: Long = -1L
    /**
     * This info and the id above describe the download last enqueued by startDownload, where an id
     * of -1 means none. handleDownloadComplete ignores any other id.
     */
    @Volatile private var currentInfo: RemoteVersionInfo? = null
    /**
     * Only one polling coroutine runs at a time, because startProgressWatchdog cancels the
     * previous one before launching.
     */
    private var progressJob: Job? = null
    /**
     * Reset to false for each new download. Whichever of onDownloadSucceeded or onDownloadFailed
     * flips it first wins, so a result reported by both polling and handleDownloadComplete is
     * handled once.
     */
    private val completionStarted = AtomicBoolean(false)

    // ─── 缓存的最近一次成功检查结果（避免短时间重复请求） ─────────────────
    @Volatile private var cachedInfo: RemoteVersionInfo? = null
    /**
     * Starts at zero, so the first automatic check after launch always reaches the server. Only
     * fetches that returned usable info update it, so failures do not start the throttle window.
     */
    @Volatile private var lastSuccessfulCheckAtMs: Long = 0L

    // ════════════════════════════════════════════════════════════════════
    //  初始化
    // ════════════════════════════════════════════════════════════════════

    /**
     * 初始化一次即可。
     * 注册下载完成广播接收器，恢复之前的待安装状态。
     */
    fun init(context: Context) {
        // The second check inside synchronized stops two racing callers from both registering the
        // receiver and restoring state.
        if (initialized) return
        synchronized(this) {
            if (initialized) return
            val app = context.applicationContext
            appContext = app
            prefs = UpdatePrefs(app)

            // A failed registration is only logged, so init still restores the pending install and
            // completes.
            registerDownloadReceiver(app)
            restorePendingInstall()

            // Set last, so a caller that sees true also sees appContext and prefs assigned.
            initialized = true
        }
    }

    private fun registerDownloadReceiver(context: Context) {
        try {
            val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
            ContextCompat.registerReceiver(
                context,
                UpdateDownloadReceiver(),
                filter,
                ContextCompat.RECEIVER_EXPORTED
            )
        } catch (e: Exception) {
            Log.w(TAG, "注册下载完成广播失败：" + e.message)
        }
    }

    /** 恢复上次记录的「待安装」安装包，并按当前本地 versionCode 重新校验 SHA256。 */
    private fun restorePendingInstall() {
        // A pair of the stored file path and the version info it was verified against. If there is
        // no record, there is nothing to restore.
        val pending = prefs?.getPendingApk() ?: return
        val path = pending.first
        val targetInfo = pending.second

        // 本地已经升级到目标版本，清理陈旧状态即可。
        if (targetInfo.versionCode <= getLocalVersionCode()) {
            // Example: a pending versionCode of 42 with 42 or higher installed means the update
            // already happened, so the record is dropped and the file is left in place.
            prefs?.clearPendingApk()
            return
        }

        val file = File(path)
        if (!file.isFile) {
            prefs?.clearPendingApk()
            return
        }
        // The file is hashed again so that a changed or incomplete file is not offered. A blank
        // stored hash never matches, so such a record is dropped together with its file.
        val actual = sha256(file)
        if (actual.isNullOrBlank() || !actual.equals(targetInfo.apkSha256, ignoreCase = true)) {
            // 校验不通过，清理安装包与记录。
            runCatching { file.delete() }
            prefs?.clearPendingApk()
            return
        }
        // Restoring goes straight to ReadyToInstall, which checkForUpdate treats as busy, so no
        // check runs until the state leaves it.
        _hasNewVersion.value = true
        cachedInfo = targetInfo
        _uiState.value = UpdateUiState.ReadyToInstall(targetInfo, file)
    }

    // ════════════════════════════════════════════════════════════════════
    //  检查更新
    // ════════════════════════════════════════════════════════════════════

    /**
     * 触发一次版本检查。
     *
     * - manual = false：受频率限制，间隔内只重放缓存结果刷新 _hasNewVersion，
     *   强制更新时弹出更新框；被忽略的版本不弹框。
     * - manual = true：进入 Checking 状态，结果为 NoUpdate、ReadyToInstall 或 Available。
     */
    fun checkForUpdate(manual: Boolean = false) {
        // Before init there is no context, so the call is ignored silently, even when it is
        // manual.
        val context = appContext ?: return

        // 正在更新中 → 不打扰
        val current = _uiState.value
        // Any in-progress or pending-install state blocks a new check, including a check that is
        // already running. Only a manual caller is told why.
        if (current is UpdateUiState.Downloading ||
            current is UpdateUiState.Verifying ||
            current is UpdateUiState.ReadyToInstall ||
            current is UpdateUiState.NeedInstallPermission ||
            current is UpdateUiState.Checking) {
            if (manual) {
                _events.tryEmit("更新任务正在进行中，请稍候")
            }
            return
        }

        // 频率限制：非主动检查时 30 分钟内最多一次服务器请求
        val now = System.currentTimeMillis()
        // Example: if the last success was 1,200,000 ms ago, an automatic call is under the
        // 1,800,000 ms throttle, so no request is made.
        val timeSinceLast = now - lastSuccessfulCheckAtMs
        if (!manual && timeSinceLast < CHECK_THROTTLE_MS) {
            // 重放缓存的结果，更新小红点
            val cached = cachedInfo
            // With no cached result yet, nothing changes and the badge keeps its last value.
            if (cached != null) {
                val localVc = getLocalVersionCode(context)
                val isNew = cached.versionCode > localVc
                _hasNewVersion.value = isNew
                // Only a forced update reopens the dialog during the throttle window. Optional and
                // ignored versions stay silent here.
                if (isNew && cached.isForceUpdate(localVc)) {
                    // 强制更新：直接弹出更新框
                    _uiState.value = UpdateUiState.Available(cached, true)
                }
            }
            return
        }

        // The request and the comparison run off the caller's thread, so the function returns
        // before the result is known.
        scope.launch {
            // 主动检查时进入"检查中"状态
            if (manual) _uiState.value = UpdateUiState.Checking

            try {
                // Null means a non-success HTTP status, a blank body or a missing apkUrl, while
                // exceptions go to the catch below. Neither records a success time, so the next
                // automatic call tries again.
                val info = fetchVersionInfo()
                if (info == null) {
                    if (manual) {
                        _uiState.value = UpdateUiState.Idle
                        _events.tryEmit("检查更新失败，请检查网络后重试")
                    }
                    return@launch
                }
                // Recorded before the version comparison, so a "no update" result also starts the
                // 30-minute throttle and is replayed from the cache.
                lastSuccessfulCheckAtMs = System.currentTimeMillis()
                cachedInfo = info

                val localVc = getLocalVersionCode(context)
                val localVn = getLocalVersionName(context)
                // An equal or older remote versionCode counts as no update. An automatic check
                // then returns to Idle without any message.
                if (info.versionCode <= localVc) {
                    _hasNewVersion.value = false
                    _uiState.value = if (manual) {
                        UpdateUiState.NoUpdate(localVn)
                    } else {
                        UpdateUiState.Idle
                    }
                    return@launch
                }

                _hasNewVersion.value = true

                // isForceUpdate is given the installed versionCode, so whether an update is forced
                // can depend on the local version.
                val isForce = info.isForceUpdate(localVc)
                // 自动检查且非强更：24 小时内忽略此版本
                if (!manual && !isForce) {
                    // A version dismissed through dismissAndIgnore stays hidden from automatic
                    // checks for 86,400,000 ms (24 h). Manual checks and forced updates skip this
                    // test.
                    val ignored = prefs?.isVersionIgnored(info.versionCode, IGNORE_WINDOW_MS) ?: false
                    if (ignored) {
                        _uiState.value = UpdateUiState.Idle
                        return@launch
                    }
                }
                // 本地已有校验通过的安装包 → 直接待安装
                val localApk = findVerifiedLocalApk(info)
                // A file left from an earlier download with a matching hash skips the download
                // entirely.
                if (localApk != null) {
                    _uiState.value = UpdateUiState.ReadyToInstall(info, localApk)
                    return@launch
                }
                _uiState.value = UpdateUiState.Available(info, isForce)
            } catch (e: Exception) {
                Log.w(TAG, "检查更新异常：" + e.message)
                if (manual) {
                    _uiState.value = UpdateUiState.Idle
                    _events.tryEmit("检查更新失败，请检查网络后重试")
                }
                // 自动检查失败完全静默
            }
        }
    }

    /**
     * 拉取并解析服务器上的 version.json。
     * 响应不成功、响应体为空或 apkUrl 为空时返回 null；网络或解析错误会抛出异常。
     */
    private fun fetchVersionInfo(): RemoteVersionInfo? {
        // A URL stored in prefs takes precedence over VERSION_JSON_URL. The no-cache header asks
        // caches along the way for a fresh copy.
        val request = Request.Builder()
            .url(prefs?.getVersionJsonUrl() ?: VERSION_JSON_URL)
            .header("Accept", "application/json")
            .header("Cache-Control", "no-cache")
            .get()
            .build()
        // execute blocks the thread, and the only caller shown runs it inside the IO scope. use
        // closes the response on every return path.
        return httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return null
            val body = response.body ?: return null
            val text = body.string() ?: return null
            if (text.isBlank()) return null
            // Malformed JSON throws here, and the exception is handled by the caller's catch.
            val info = RemoteVersionInfo.fromJson(JSONObject(text))
            if (info.apkUrl.isBlank()) return null
            info
        }
    }

    // ════════════════════════════════════════════════════════════════════
    //  下载 / 安装
    // ════════════════════════════════════════════════════════════════════

    fun proceedDownload(info: RemoteVersionInfo) {
        // On a metered connection the user is asked first. confirmMobileDownload or
        // cancelMobileDownload then continues from the MobileConfirm state.
        val context = appContext ?: return
        if (isMeteredNetwork(context)) {
            _uiState.value = UpdateUiState.MobileConfirm(info)
            return
        }
        startDownload(info)
    }

    /**
     * Acts only while MobileConfirm is showing, so a repeated tap after the download has started
     * is ignored.
     */
    fun confirmMobileDownload() {
        val state = _uiState.value
        if (state is UpdateUiState.MobileConfirm) {
            startDownload(state.info)
        }
    }

    fun cancelMobileDownload() {
        val state = _uiState.value
        if (state is UpdateUiState.MobileConfirm) {
            // Returns to the same update offer, with the forced flag recomputed from the installed
            // version.
            _uiState.value = UpdateUiState.Available(state.info, state.info.isForceUpdate(getLocalVersionCode()))
        }
    }

    /**
     * Errors while building or enqueuing the request are caught and turn back into the Available
     * offer with a message.
     */
    private fun startDownload(info: RemoteVersionInfo) {
        val context = appContext ?: return

        try {
            // 删除旧包（保证目录干净）
            val target = apkFile(info)
            // Removes a file left at the same path, so the new download is written to the exact
            // path that apkFile(info) later hashes.
            runCatching {
                if (target.exists()) target.delete()
            }
            runCatching { target.parentFile?.mkdirs() }

            // Reset before enqueuing, so this download's result can be handled even though an
            // earlier download already set the flag.
            completionStarted.set(false)
            val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            // Metered networks are allowed here because proceedDownload either found the network
            // unmetered or the user has just confirmed. Roaming is still refused.
            val request = DownloadManager.Request(Uri.parse(info.apkUrl))
                .setTitle("小木鱼 v" + info.versionName)
                .setDescription("正在下载更新安装包")
                .setMimeType(APK_MIME)
                .setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                )
                .setAllowedOverMetered(true)
                .setAllowedOverRoaming(false)
                .setDestinationInExternalPublicDir(
                    Environment.DIRECTORY_DOWNLOADS,
                    "$APK_DIR_NAME/" + apkFileName(info)
                )

            // The destination equals apkFile(info), so verifyAndInstall and findVerifiedLocalApk
            // read this same file. The id is stored before polling starts because both the
            // watchdog and handleDownloadComplete match against it.
            currentDownloadId = dm.enqueue(request)
            currentInfo = info
            _uiState.value = UpdateUiState.Downloading(info, 0)
            startProgressWatchdog(info)
        } catch (e: Exception) {
            Log.e(TAG, "启动下载失败", e)
            _events.tryEmit("下载启动失败，请稍后重试")
            _uiState.value = UpdateUiState.Available(info, info.isForceUpdate(getLocalVersionCode()))
        }
    }

    /**
     * Polls while the state is Downloading. Hiding the dialog with hideForBackgroundDownload or
     * dismiss therefore ends polling at the next tick, while DownloadManager keeps downloading.
     */
    private fun startProgressWatchdog(info: RemoteVersionInfo) {
        progressJob?.cancel()
        progressJob = scope.launch {
            val context = appContext ?: return@launch
            while (true) {
                delay(PROGRESS_POLL_INTERVAL_MS)
                val downloadId = currentDownloadId
                if (downloadId <= 0L || _uiState.value !is UpdateUiState.Downloading) return@launch
                // A status of -1 (the query failed or found no row) matches no branch, so the loop
                // keeps polling. Pending and paused downloads also just wait.
                val (status, downloaded, total) = queryDownloadStatus(context, downloadId)
                when (status) {
                    DownloadManager.STATUS_SUCCESSFUL -> {
                        onDownloadSucceeded(info)
                        return@launch
                    }
                    DownloadManager.STATUS_FAILED -> {
                        onDownloadFailed(info)
                        return@launch
                    }
                    DownloadManager.STATUS_RUNNING -> {
                        // Example: 5,000,000 of 20,000,000 bytes gives 25. A finished 20,000,000
                        // would give 100 but is capped at 99, so only onDownloadSucceeded shows
                        // 100. An unknown total shows 0.
                        val percent = if (total > 0L) {
                            ((downloaded * 100L) / total).toInt().coerceIn(0, 99)
                        } else 0
                        _uiState.value = UpdateUiState.Downloading(info, percent)
                    }
                }
            }
        }
    }

    /**
     * Returns (status, bytes so far, total bytes). The triple (-1, 0, 0) covers a thrown error, a
     * null cursor and an id with no row.
     */
    private fun queryDownloadStatus(context: Context, downloadId: Long): Triple<Int, Long, Long> {
        return try {
            val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val cursor = dm.query(DownloadManager.Query().setFilterById(downloadId))
                ?: return Triple(-1, 0L, 0L)
            cursor.use {
                if (!it.moveToFirst()) return Triple(-1, 0L, 0L)
                val statusIdx = it.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)
                val status = it.getInt(statusIdx)
                val downloaded = it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                val total = it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                Triple(status, downloaded, total)
            }
        } catch (e: Exception) {
            Log.w(TAG, "查询下载状态失败：" + e.message)
            Triple(-1, 0L, 0L)
        }
    }

    fun handleDownloadComplete(downloadId: Long) {
        // Ignores invalid ids and any id other than the one startDownload stored, so an unrelated
        // or stale completion changes nothing.
        if (downloadId <= 0L || downloadId != currentDownloadId) return
        val context = appContext ?: return
        val info = currentInfo ?: return
        // The status is read from DownloadManager rather than assumed from the call.
        val (status, _, _) = queryDownloadStatus(context, downloadId)
        when (status) {
            DownloadManager.STATUS_SUCCESSFUL -> onDownloadSucceeded(info)
            DownloadManager.STATUS_FAILED -> onDownloadFailed(info)
            else -> { /* 还在跑或被取消，等下次轮询 */ }
        }
    }

    private fun onDownloadSucceeded(info: RemoteVersionInfo) {
        // Only the first caller gets past this point.
        if (!completionStarted.compareAndSet(false, true)) return
        progressJob?.cancel()
        // Shows 100% for 400 ms before switching to Verifying, and the hashing then runs on this
        // IO coroutine.
        scope.launch {
            _uiState.value = UpdateUiState.Downloading(info, 100)
            delay(400)
            _uiState.value = UpdateUiState.Verifying(info)
            verifyAndInstall(info)
        }
    }

    private fun onDownloadFailed(info: RemoteVersionInfo) {
        // Like success, a failure reported by both the watchdog and the broadcast is handled once.
        if (!completionStarted.compareAndSet(false, true)) return
        progressJob?.cancel()
        _events.tryEmit("下载失败，请重试")
        // Returns to the offer with the forced flag recomputed. Any file at the target path is
        // deleted by the next startDownload.
        _uiState.value = UpdateUiState.Available(info, info.isForceUpdate(getLocalVersionCode()))
    }

    /**
     * Hashes the downloaded file, and only a match with the server hash leads on to installation.
     */
    private fun verifyAndInstall(info: RemoteVersionInfo) {
        val context = appContext ?: return
        val file = apkFile(info)
        val actualSha = sha256OfApk(context, file)
        val expectedSha = info.apkSha256

        // A blank expected hash also fails, so this path does not install an unverified APK. The
        // file and any pending record are removed.
        if (actualSha.isNullOrBlank() || expectedSha.isBlank() || !actualSha.equals(expectedSha, ignoreCase = true)) {
            Log.w(TAG, "APK 校验失败 expected=" + expectedSha + " actual=" + actualSha)
            runCatching { file.delete() }
            prefs?.clearPendingApk()
            _events.tryEmit("文件校验失败，请重新下载")
            _uiState.value = UpdateUiState.Available(info, info.isForceUpdate(getLocalVersionCode()))
            return
        }

        // Saved before asking to install, so restorePendingInstall can offer the same file later
        // if permission is missing or the process ends.
        prefs?.savePendingApk(file.absolutePath, info)
        requestInstall(info, file)
    }

    /**
     * Without the unknown-sources permission, the flow waits in NeedInstallPermission.
     * onHostResumed tries again once the permission is granted.
     */
    private fun requestInstall(info: RemoteVersionInfo, file: File) {
        if (appContext == null) return
        if (!canInstallUnknownApps()) {
            _uiState.value = UpdateUiState.NeedInstallPermission(info, file)
            return
        }
        // After launching the installer, the update counts as done: the badge and cache are
        // cleared and the dialog closes. The pending record stays, so restore offers the file
        // again on the next start unless the installed versionCode has risen.
        installApk(file)
        _hasNewVersion.value = false
        cachedInfo = null
        _uiState.value = UpdateUiState.Idle
    }

    /**
     * Acts only from ReadyToInstall, the state set by restore or by a check that found a verified
     * local file.
     */
    fun installNow() {
        val state = _uiState.value
        if (state is UpdateUiState.ReadyToInstall) {
            requestInstall(state.info, state.file)
        }
    }

    private fun installApk(file: File) {
        val context = appContext ?: return
        try {
            // A FileProvider content URI with a read grant lets the installer open the file. The
            // authority has to match a provider declared in the app's manifest.
            val uri = FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, file)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, APK_MIME)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        } catch (e: Exception) {
            Log.e(TAG, "拉起安装界面失败", e)
            _events.tryEmit("无法启动安装程序，请手动打开安装包")
        }
    }

    /**
     * Before Android O no per-app grant exists, so the result is true. If the query throws, true
     * is also returned and the install attempt goes ahead.
     */
    fun canInstallUnknownApps(): Boolean {
        val context = appContext ?: return false
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                context.packageManager.canRequestPackageInstalls()
            } catch (e: Exception) {
                true
            }
        } else true
    }

    /**
     * Opens this app's own settings page first, then falls back to the general list, and if both
     * fail it tells the user.
     */
    fun openInstallPermissionSettings() {
        val context = appContext ?: return
        try {
            val intent = Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + context.packageName)
            ).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
            context.startActivity(intent)
        } catch (e: Exception) {
            try {
                context.startActivity(
                    Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                        .apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
                )
            } catch (_: Exception) {
                _events.tryEmit("请到系统设置中开启「安装未知应用」权限")
            }
        }
    }

    /**
     * When called after the host resumes, returning from settings with the permission granted
     * continues the install without another tap.
     */
    fun onHostResumed() {
        val state = _uiState.value
        if (state is UpdateUiState.NeedInstallPermission && canInstallUnknownApps()) {
            requestInstall(state.info, state.file)
        }
    }

    // ════════════════════════════════════════════════════════════════════
    //  状态控制
    // ════════════════════════════════════════════════════════════════════

    /** 仅关闭弹框 */
    fun dismiss() {
        // Closes whatever is shown. If this happens mid-download, polling stops at its next tick
        // while the download goes on.
        _uiState.value = UpdateUiState.Idle
    }

    /**
     * 关闭弹框 + 24 小时内忽略此版本。
     */
    fun dismissAndIgnore(info: RemoteVersionInfo) {
        // Recorded by versionCode. checkForUpdate consults it only for automatic, non-forced
        // checks.
        prefs?.markVersionIgnored(info.versionCode)
        _uiState.value = UpdateUiState.Idle
    }

    /**
     * 下载中收起弹框，DownloadManager 在后台继续下载（仅当状态为 Downloading 时收起）。
     */
    fun hideForBackgroundDownload() {
        // Polling stops once the state leaves Downloading, so completion is then picked up only
        // through handleDownloadComplete.
        val state = _uiState.value
        if (state is UpdateUiState.Downloading) {
            _uiState.value = UpdateUiState.Idle
        }
    }

    /**
     * Returns 0 without a context or on any lookup error, so every remote versionCode above 0 then
     * counts as newer.
     */
    fun getLocalVersionCode(context: Context? = appContext): Long {
        val c = context ?: return 0L
        return try {
            val pm = c.packageManager
            val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.getPackageInfo(c.packageName, PackageManager.PackageInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION")
                pm.getPackageInfo(c.packageName, 0)
            }
            // From API 28 longVersionCode is read, while older releases expose only the int
            // versionCode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode
            else @Suppress("DEPRECATION") info.versionCode.toLong()
        } catch (e: Exception) {
            Log.w(TAG, "读取本地 versionCode 失败：" + e.message)
            0L
        }
    }

    /**
     * Falls back to the placeholder on any lookup error or a blank versionName.
     */
    fun getLocalVersionName(context: Context? = appContext): String {
        val c = context ?: return "未知"
        return try {
            val pm = c.packageManager
            val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.getPackageInfo(c.packageName, PackageManager.PackageInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION")
                pm.getPackageInfo(c.packageName, 0)
            }
            info.versionName?.takeIf { it.isNotBlank() } ?: "未知"
        } catch (e: Exception) {
            "未知"
        }
    }

    /**
     * The shared Downloads/APK_DIR_NAME folder, which is the same place startDownload writes to.
     */
    fun apkDirectory(): File =
        File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
            APK_DIR_NAME
        )

    /**
     * Example: a versionName of "1.2/beta" becomes "1.2_beta", giving APK_DIR_NAME +
     * "-v1.2_beta.apk".
     */
    fun apkFileName(info: RemoteVersionInfo): String {
        val safeVer = sanitize(info.versionName)
        return "$APK_DIR_NAME-v$safeVer.apk"
    }

    fun apkFile(info: RemoteVersionInfo): File =
        File(apkDirectory(), apkFileName(info))

    /**
     * 检查公开目录下是否存在 SHA256 校验正确的同版本 APK（只匹配 apkFile(info)）。**不下载任何文件**。
     */
    private fun findVerifiedLocalApk(info: RemoteVersionInfo): File? {
        // Only the exact file name for this version is checked. A blank server hash rules out
        // reuse.
        val candidates = listOf(apkFile(info)).filter { it.isFile }
        if (candidates.isEmpty()) return null
        if (info.apkSha256.isBlank()) return null
        for (cand in candidates) {
            val sha = sha256(cand)
            if (sha != null && sha.equals(info.apkSha256, ignoreCase = true)) return cand
        }
        return null
    }

    /**
     * Replaces characters that are not allowed in file names, and a blank result becomes
     * "unknown".
     */
    private fun sanitize(name: String): String =
        name.replace(Regex("[\\\\/:*?\"<>|]"), "_").ifBlank { "unknown" }

    /**
     * Returns null for a missing file or a read error, which every caller treats as a mismatch.
     */
    private fun sha256(file: File): String? {
        if (!file.isFile) return null
        return try {
            file.inputStream().use { sha256(it) }
        } catch (e: Exception) {
            Log.w(TAG, "读取文件计算 SHA256 失败：" + e.message)
            null
        }
    }

    /**
     * 计算 APK 的 SHA-256。优先读取本地文件；读不到时回退从 DownloadManager
     * 查询到的 localUri 读取。
     */
    private fun sha256OfApk(context: Context, file: File): String? {
        // If the public path cannot be read, the local URI reported by DownloadManager for the
        // current download is opened through the content resolver instead.
        sha256(file)?.let { return it }
        return try {
            val downloadId = currentDownloadId
            if (downloadId <= 0L) return null
            val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val localUriText = dm.query(DownloadManager.Query().setFilterById(downloadId))?.use { c ->
                if (!c.moveToFirst()) return null
                c.getString(c.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI))
            } ?: return null
            val uri = Uri.parse(localUriText) ?: return null
            context.contentResolver.openInputStream(uri)?.use { sha256(it) }
        } catch (e: Exception) {
            Log.w(TAG, "兜底读取安装包失败：" + e.message)
            null
        }
    }

    /**
     * Reads in 8 KiB blocks, so a large APK is not held in memory. Closing the stream is left to
     * the caller.
     */
    private fun sha256(input: InputStream): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val buf = ByteArray(8192)
        while (true) {
            val n = input.read(buf)
            if (n <= 0) break
            digest.update(buf, 0, n)
        }
        // Each byte becomes two lowercase hex digits, 64 characters in all. Callers compare the
        // result ignoring case.
        return digest.digest().joinToString("") { String.format(Locale.US, "%02x", it) }
    }

    /**
     * An active network without NOT_METERED counts as metered. No network, no capabilities or an
     * error count as unmetered, so the download starts without asking.
     */
    private fun isMeteredNetwork(context: Context): Boolean {
        return try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val network = cm.activeNetwork ?: return false
            val caps = cm.getNetworkCapabilities(network) ?: return false
            !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        } catch (e: Exception) {
            false
        }
    }
}
