/*
 * Runs resumable HTTP downloads as coroutines keyed by a download id, streams each one into a
 * private part file, and then copies the finished file into the shared Downloads collection.
 * start() resolves the URL and launches runDownload on an IO scope. pause() and cancel() abort the
 * OkHttp call and the job, and the read loop also checks pausedIds between buffers. Progress
 * reaches observers through the states StateFlow, which publish() updates, and reaches the server
 * through the report helpers. A resumed download waits for the previous job with the same id to
 * finish before it reopens the part file in append mode.
 */
package com.example.data.download

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import com.example.data.local.PrefManager
import com.example.data.remote.ApiClient
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URLDecoder
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import okhttp3.Call
import okhttp3.Request

/**
 * 原生下载引擎：
 * - 协程队列，支持多任务
 * - 下载完成后自动推入手机【系统公共下载目录】（Environment.DIRECTORY_DOWNLOADS）
 * - 支持断点续传（HTTP Range）
 * - 支持 暂停 / 恢复 / 取消
 * - 实时上报进度（通过 reportDownloadProgress 接口）
 */
class DownloadEngine private constructor(context: Context) {

    companion object {
        private const val TAG = "DownloadEngine"
        /**
         * Each loop iteration reads at most this many bytes (64 KiB) from the response stream.
         */
        private const val BUFFER_SIZE = 64 * 1024
        /**
         * Server progress reports are sent at most once per 1.5 s while bytes are arriving.
         */
        private const val REPORT_INTERVAL_MS = 1500L
        /**
         * Local state is published at most every 250 ms, so observers are not flooded with one
         * update per buffer.
         */
        private const val UI_THROTTLE_MS = 250L
        // 公共下载目录下的统一子目录
        private const val SUB_DIR = ""
        @Volatile
        private var instance: DownloadEngine? = null
        fun getInstance(context: Context): DownloadEngine =
            instance ?: synchronized(this) {
                instance ?: DownloadEngine(context.applicationContext).also { instance = it }
            }

        /**
         * These strings are used both as LocalDownloadState.status and as the "status" value sent
         * to the server.
         */
        const val STATUS_DOWNLOADING = "downloading"
        const val STATUS_PAUSED = "paused"
        const val STATUS_COMPLETED = "completed"
        const val STATUS_FAILED = "failed"
    }

    private val appContext = context.applicationContext
    private val apiClient = ApiClient.getInstance(appContext)
    private val prefManager = PrefManager(appContext)
    // 使用媒体专用 OkHttpClient
    private val okHttp = apiClient.mediaOkHttpClient
    /**
     * SupervisorJob keeps one failing download from cancelling the other downloads and report
     * coroutines on this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Maps each id to its current coroutine. The coroutine removes itself in its finally block
     * with remove(key, value), so a newer job for the same id is left in place.
     */
    private val jobs = ConcurrentHashMap<String, Job>()
    /**
     * Holds the in-flight OkHttp call so pause/cancel can abort a blocking read.
     */
    private val calls = ConcurrentHashMap<String, Call>()
    /**
     * Read by the read loop (stop), by start's catch (pause is not failure) and by publish (drop
     * late "downloading" states).
     */
    private val pausedIds: MutableSet<String> = Collections.synchronizedSet(mutableSetOf())
    // 失败的下载任务（需要用户手动恢复，不自动续传）
    private val failedIds: MutableSet<String> = Collections.synchronizedSet(mutableSetOf())
    // 记录每个 downloadId 对应的流地址，用于启动/续传
    private val urls = ConcurrentHashMap<String, String>()
    // 记录文件名提示（响应头无文件名时兜底）
    private val nameHints = ConcurrentHashMap<String, String>()

    /**
     * The whole map is replaced on every change; update() applies the lambda atomically, so
     * concurrent downloads do not lose each other's entries.
     */
    private val _states = MutableStateFlow<Map<String, LocalDownloadState>>(emptyMap())
    val states: StateFlow<Map<String, LocalDownloadState>> = _states.asStateFlow()

    /** 判断某个下载是否正在进行 */
    fun isRunning(downloadId: String): Boolean = jobs[downloadId]?.isActive == true

    /** 判断某个下载是否失败且需要用户手动恢复 */
    fun isFailed(downloadId: String): Boolean = downloadId in failedIds

    /** 获取某个下载的状态 */
    fun stateOf(downloadId: String): LocalDownloadState? = _states.value[downloadId]

    /**
     * Blank ids or names are ignored. The hint is used only when the response carries no
     * Content-Disposition file name.
     */
    fun setFileNameHint(downloadId: String, fileName: String) {
        if (downloadId.isBlank() || fileName.isBlank()) return
        nameHints[downloadId] = fileName
    }

    /** 开始或续传下载 */
    fun start(downloadId: String, mediaId: String, downloadUrl: String = "", fileName: String = "") {
        // A second start while the job is active does nothing. A job cancelled by pause but still
        // finishing is no longer active, so it passes this check and is joined below.
        if (downloadId.isBlank() || isRunning(downloadId)) return
        // The URL is stored on every start because runDownload reads it from this map rather than
        // from a parameter.
        urls[downloadId] = resolveUrl(downloadUrl, mediaId)
        if (fileName.isNotBlank()) nameHints[downloadId] = fileName
        pausedIds.remove(downloadId)
        failedIds.remove(downloadId)
        // 暂停后立即恢复时旧协程可能仍在收尾：新协程先等它结束，再接着写同一分片
        val previous = jobs[downloadId]
        jobs[downloadId] = scope.launch {
            try {
                // Joining first guarantees that the old coroutine has closed the part file before
                // the new one measures its length and appends to it.
                previous?.join()
                runDownload(downloadId, mediaId)
            } catch (e: Throwable) {
                // This catch also receives cancellation and the "paused" IOException thrown by the
                // read loop.
                Log.e(TAG, "download $downloadId crashed: ${e.message}", e)
                // 如果不是因为暂停导致的异常，标记为失败（被暂停/取消的协程已不再活跃）
                if (downloadId !in pausedIds && isActive) {
                    // 标记为失败状态，等待用户手动恢复
                    failedIds.add(downloadId)
                    // Reached only when the id is not paused or cancelled and this coroutine was
                    // not cancelled, so only real errors turn into STATUS_FAILED.
                    _states.update { map ->
                        val cur = map[downloadId] ?: LocalDownloadState(downloadId, mediaId)
                        map + (downloadId to cur.copy(
                            speedBytesPerSec = 0L,
                            status = STATUS_FAILED,
                            error = e.message.orEmpty()
                        ))
                    }
                    // 通知服务端失败
                    reportStatus(downloadId, STATUS_FAILED)
                }
            } finally {
                // 只移除自己的记录，不动恢复后新启动的协程
                jobs.remove(downloadId, coroutineContext.job)
                calls.remove(downloadId)
            }
        }
    }

    /** 暂停下载：停止当前协程与 HTTP 请求，本地保留已下载分片，用于断点续传 */
    fun pause(downloadId: String) {
        if (downloadId.isBlank()) return
        // The id is marked before anything is cancelled, so the read loop, start's catch and
        // publish all treat the ending as a pause.
        pausedIds += downloadId
        // Cancelling the call makes a blocked input.read() throw, so the loop stops without
        // waiting for the next buffer.
        calls.remove(downloadId)?.cancel()
        // 协程留在表中直到收尾结束（由它自己移除），恢复时新协程据此等待
        jobs[downloadId]?.cancel()
        // Only an existing entry is changed; an unknown id leaves the map as it is.
        _states.update { map ->
            val cur = map[downloadId] ?: return@update map
            map + (downloadId to cur.copy(speedBytesPerSec = 0L, status = STATUS_PAUSED))
        }
    }

    /** 取消下载：停止所有请求并清理内部状态 */
    fun cancel(downloadId: String) {
        if (downloadId.isBlank()) return
        // Cancel also adds to pausedIds, so the ending coroutine is not reported as failed. The
        // flag stays set until the next start() removes it.
        pausedIds += downloadId
        calls.remove(downloadId)?.cancel()
        // Unlike pause, the job is dropped from the map at once, so a later start does not join
        // it.
        jobs.remove(downloadId)?.cancel()
        urls.remove(downloadId)
        nameHints.remove(downloadId)
        failedIds.remove(downloadId)
        // The state entry is removed rather than marked, so observers no longer see this id.
        _states.update { map -> map - downloadId }
    }

    /**
     * Cancelling first stops writes, then the part file is deleted, so a later start with this id
     * downloads from byte zero.
     */
    fun forget(downloadId: String) {
        cancel(downloadId)
        deletePartialFile(downloadId, "")
    }

    // ===== 核心下载循环 =====
    private suspend fun runDownload(downloadId: String, mediaId: String) {
        // Falls back to the default stream endpoint if no URL was stored for this id.
        val urlStr = urls[downloadId] ?: resolveUrl("", mediaId)

        // 私有目录用于落盘缓存（断点续传用），完成后推入公共下载目录并删除缓存
        val dir = partialDir()
        if (!dir.exists()) dir.mkdirs()
        // The part file is named only by download id, which is how a resumed run finds the earlier
        // bytes.
        val partFile = File(dir, "part_$downloadId")
        // 已下载字节数（断点续传起点）
        var downloadedBytes = if (partFile.exists()) partFile.length() else 0L
        var totalBytes = -1L

        val requestBuilder = Request.Builder().url(urlStr).get()
        // The bearer token is attached only when a non-blank token is stored.
        prefManager.getAccessToken()?.takeIf { it.isNotBlank() }?.let {
            requestBuilder.header("Authorization", "Bearer $it")
        }
        // 断点续传：向服务器声明已下载范围，服务端返回 206 从指定处继续
        if (downloadedBytes > 0L) {
            requestBuilder.header("Range", "bytes=$downloadedBytes-")
        }

        val call = okHttp.newCall(requestBuilder.build())
        // The call is registered before execute() so pause() can cancel it while the thread is
        // blocked.
        calls[downloadId] = call

        // execute() blocks the IO thread; use{} closes the response on every exit path, including
        // the "paused" throw.
        call.execute().use { response ->
            if (!response.isSuccessful) {
                throw IOException("HTTP ${response.code} ${response.message}")
            }
            // A successful response without a body is treated as an error and handled by start's
            // catch.
            val body = response.body ?: throw IOException("")

            // 服务端未按 Range 返回 206 时，从头重新下载
            if (downloadedBytes > 0L && response.code != 206) {
                // A plain 200 to a Range request carries the whole file, so the old bytes are
                // discarded and the counter is reset; the stream below then opens without append.
                Log.w(TAG, "server ignored Range, restart from 0 for $downloadId")
                downloadedBytes = 0L
                partFile.delete()
            }
            // 解析总大小：优先 Content-Range（206），其次 Content-Length(200)
            totalBytes = parseTotalSize(response.header("Content-Range"))
            // For example, Content-Range "bytes 1000-4999/5000" gives 5000. Without it,
            // Content-Length counts only the bytes still to come, so 4000 plus the offset 1000
            // also gives 5000.
            if (totalBytes <= 0) {
                val contentLength = body.contentLength()
                if (contentLength > 0) totalBytes = contentLength + downloadedBytes
            }
            // File name precedence: Content-Disposition, then the stored hint, then "media_" plus
            // the media id.
            val fileName = parseFileName(response.header("Content-Disposition"))
                .ifBlank { nameHints[downloadId].orEmpty() }
                .ifBlank { "media_$mediaId" }

            // The speed window starts at the resume offset, so bytes already on disk do not count
            // toward speed.
            var speedWindowStart = System.currentTimeMillis()
            var speedWindowBytes = downloadedBytes
            // Starting both timestamps at 0 makes the first buffer trigger an immediate publish
            // and server report.
            var lastReportAt = 0L
            var lastUpdateAt = 0L

            // A total of 0 in the state means the size is unknown.
            publish(
                LocalDownloadState(
                    downloadId = downloadId,
                    mediaId = mediaId,
                    fileName = fileName,
                    downloadedBytes = downloadedBytes,
                    totalSizeBytes = if (totalBytes > 0) totalBytes else 0L,
                    speedBytesPerSec = 0L,
                    status = STATUS_DOWNLOADING
                )
            )

            // Append only when resuming onto an existing file; otherwise the file is truncated,
            // which matches the restart case above.
            FileOutputStream(partFile, downloadedBytes > 0L && partFile.exists()).use { fos: FileOutputStream ->
                body.byteStream().use { input ->
                    val buf = ByteArray(BUFFER_SIZE)
                    while (true) {
                        // The throw leaves through use{} and reaches start's catch, where
                        // pausedIds or the cancelled job keeps the state from becoming failed.
                        if (downloadId in pausedIds || !currentCoroutineContext().isActive) throw IOException("paused")
                        val n = input.read(buf)
                        // read() returns -1 at end of stream, which ends the loop and leads into
                        // the completion path.
                        if (n <= 0) break
                        fos.write(buf, 0, n)
                        downloadedBytes += n

                        val now = System.currentTimeMillis()
                        val dt = now - speedWindowStart
                        // Speed is computed only once the window reaches 1 s; for example,
                        // 2,000,000 bytes over 1250 ms gives 1,600,000 B/s. Between windows it is
                        // 0 and the last published speed is reused.
                        val speed = if (dt >= 1000) {
                            val delta = downloadedBytes - speedWindowBytes
                            speedWindowBytes = downloadedBytes
                            speedWindowStart = now
                            delta * 1000 / dt
                        } else 0L

                        if (now - lastUpdateAt >= UI_THROTTLE_MS) {
                            lastUpdateAt = now
                            publish(
                                LocalDownloadState(
                                    downloadId = downloadId,
                                    mediaId = mediaId,
                                    fileName = fileName,
                                    downloadedBytes = downloadedBytes,
                                    totalSizeBytes = if (totalBytes > 0) totalBytes else 0L,
                                    speedBytesPerSec = speed.takeIf { it > 0 } ?: currentSpeed(downloadId),
                                    status = STATUS_DOWNLOADING
                                )
                            )
                        }

                        if (now - lastReportAt >= REPORT_INTERVAL_MS) {
                            lastReportAt = now
                            // With an unknown size, the server receives the downloaded count as
                            // the total.
                            val totalForReport = if (totalBytes > 0) totalBytes else downloadedBytes
                            reportProgress(
                                downloadId = downloadId,
                                downloaded = downloadedBytes,
                                totalBytes = totalForReport,
                                speed = speed.takeIf { it > 0 } ?: currentSpeed(downloadId)
                            )
                        }
                    }
                    fos.flush()
                }
            }

            // ===== 下载完成：推入系统公共下载目录并上报 =====
            val publicName = ensureExtension(fileName, response.header("Content-Type"))
            // Copies the part file out, deletes it on success, and returns the path that is stored
            // and reported.
            val finalPath = publishToPublic(partFile, publicName)

            publish(
                LocalDownloadState(
                    downloadId = downloadId,
                    mediaId = mediaId,
                    fileName = publicName,
                    downloadedBytes = downloadedBytes,
                    totalSizeBytes = if (totalBytes > 0) totalBytes else downloadedBytes,
                    speedBytesPerSec = 0L,
                    status = STATUS_COMPLETED,
                    localPath = finalPath
                )
            )
            // 最终进度补报一次
            val finalTotal = if (totalBytes > 0) totalBytes else downloadedBytes
            // A final report with speed 0 makes the server see the full byte count even if the
            // last periodic report was skipped.
            reportProgress(downloadId, downloadedBytes, finalTotal, 0L)
            // 通知后端下载完成
            reportComplete(downloadId, finalPath)
            Log.i(TAG, "download completed: $downloadId -> $finalPath")
        }
    }

    /**
     * Returns the last published speed, which keeps the displayed speed steady between 1 s
     * windows.
     */
    private fun currentSpeed(downloadId: String): Long =
        _states.value[downloadId]?.speedBytesPerSec ?: 0L

    /**
     * Without this check, a publish racing pause() could overwrite STATUS_PAUSED with
     * "downloading".
     */
    private fun publish(state: LocalDownloadState) {
        // 已暂停/取消的任务不再被“下载中”覆盖（暂停可能落在循环的暂停检查与发布之间）
        _states.update { if (state.status == STATUS_DOWNLOADING && state.downloadId in pausedIds) it else it + (state.downloadId to state) }
    }

    /** 异步上报进度到服务端，失败仅记录日志 */
    private fun reportProgress(downloadId: String, downloaded: Long, totalBytes: Long, speed: Long) {
        // Fire-and-forget on the shared scope, so a slow server does not delay the read loop;
        // errors are only logged.
        scope.launch {
            runCatching {
                val body = mapOf(
                    "downloaded" to downloaded,
                    "totalSize" to totalBytes,
                    "speed" to speed,
                    "status" to STATUS_DOWNLOADING
                )
                apiClient.apiService.reportDownloadProgress(downloadId, body)
            }.onFailure {
                Log.w(TAG, "reportProgress failed for $downloadId: ${it.message}")
            }
        }
    }

    /** 通知服务端本地下载完成 */
    private suspend fun reportComplete(downloadId: String, localPath: String) {
        // Errors are caught and logged, so the download still finishes as completed locally.
        runCatching {
            apiClient.apiService.completeDownload(downloadId, mapOf("localPath" to localPath))
        }.onFailure {
            Log.w(TAG, "reportComplete failed for $downloadId: ${it.message}")
        }
    }

    /** 失败时上报状态（异步，不阻塞失败流程） */
    private fun reportStatus(downloadId: String, status: String) {
        // Launched separately so the failure path does not wait on the network; errors are
        // discarded without logging.
        scope.launch {
            runCatching {
                // 失败上报使用当前本地进度
                val local = _states.value[downloadId]
                val body = mapOf(
                    "downloaded" to (local?.downloadedBytes ?: 0L),
                    "totalSize" to (local?.totalSizeBytes ?: 0L),
                    "speed" to 0L,
                    "status" to status
                )
                apiClient.apiService.reportDownloadProgress(downloadId, body)
            }
        }
    }

    /**
     * Uses the app-specific external Downloads directory, or filesDir/downloads when
     * getExternalFilesDir returns null.
     */
    private fun partialDir(): File {
        val base = appContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            ?: File(appContext.filesDir, "downloads")
        return File(base, "")
    }

    /**
     * Errors are logged and not rethrown, so forget() completes even if deletion fails.
     */
    private fun deletePartialFile(downloadId: String, mediaId: String) {
        runCatching {
            val partFile = File(partialDir(), "part_$downloadId")
            if (partFile.exists()) partFile.delete()
        }.onFailure {
            Log.w(TAG, "deletePartialFile failed: ${it.message}")
        }
    }

    /**
     * 将完成的文件从私有缓存推入系统公共下载目录 Downloads/<SUB_DIR>。
     * - Android 10(Q)+：使用 MediaStore API，无需运行时存储权限
     * - 低版本：直接写入公共下载目录
     * 成功后删除私有分片文件，返回最终可访问路径。
     */
    private fun publishToPublic(partFile: File, fileName: String): String {
        // The MIME type comes from the final name's extension, not from the response header.
        val mime = guessMimeType(fileName)
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val resolver = appContext.contentResolver
                val values = ContentValues().apply {
                    put(MediaStore.Downloads.DISPLAY_NAME, fileName)
                    put(MediaStore.Downloads.MIME_TYPE, mime)
                    put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "")
                    // IS_PENDING=1 hides the new entry from other apps until the copy finishes and
                    // the flag is cleared below.
                    put(MediaStore.Downloads.IS_PENDING, 1)
                }
                // A null insert skips the shared collection and keeps the file in app storage.
                val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                if (uri == null) {
                    Log.w(TAG, "MediaStore insert returned null, fallback to app dir")
                    return fallbackPrivate(partFile, fileName)
                }
                resolver.openOutputStream(uri)?.use { out ->
                    partFile.inputStream().use { input -> input.copyTo(out) }
                }
                values.clear()
                values.put(MediaStore.Downloads.IS_PENDING, 0)
                resolver.update(uri, values, null, null)
                // 删除私有缓存
                partFile.delete()
                // 同名文件已存在时媒体库会改名：路径用它实际保存的名称
                val savedName = resolver.query(uri, arrayOf(MediaStore.Downloads.DISPLAY_NAME), null, null, null)
                    ?.use { if (it.moveToFirst()) it.getString(0) else null } ?: fileName
                // 返回可读路径
                Environment.getExternalStorageDirectory().absolutePath +
                    "/" + Environment.DIRECTORY_DOWNLOADS + "$savedName"
            } else {
                // Before Q the file is written with plain File APIs into the public Downloads
                // directory.
                @Suppress("DEPRECATION")
                val destDir = File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                    ""
                )
                if (!destDir.exists()) destDir.mkdirs()
                // An existing file with the same name is kept, and the copy gets a numbered name.
                val destFile = freeFile(destDir, fileName)
                partFile.inputStream().use { input ->
                    destFile.outputStream().use { out -> input.copyTo(out) }
                }
                partFile.delete()
                destFile.absolutePath
            }
        } catch (e: Throwable) {
            // Any failure in either branch falls back to a private copy; the part file is still
            // there unless the failure came after its deletion.
            Log.e(TAG, "publishToPublic failed: ${e.message}", e)
            // 兜底：留在私有目录
            fallbackPrivate(partFile, fileName)
        }
    }

    /**
     * Copies into app storage under a non-clashing name. If that fails, it returns the part file's
     * own path so the caller still gets a usable location.
     */
    private fun fallbackPrivate(partFile: File, fileName: String): String {
        return runCatching {
            val base = appContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                ?: appContext.filesDir
            val dest = freeFile(base, fileName)
            partFile.inputStream().use { input -> dest.outputStream().use { out -> input.copyTo(out) } }
            partFile.delete()
            dest.absolutePath
        }.getOrElse {
            Log.e(TAG, "fallbackPrivate failed: ${it.message}", it)
            partFile.absolutePath
        }
    }

    /** 目录中已有同名文件时改用“名称 (n).扩展名”，不覆盖已有文件 */
    private fun freeFile(dir: File, fileName: String): File {
        // The stem is the text before the last dot, or the whole name if there is no dot, in which
        // case the suffix is empty.
        val stem = fileName.substringBeforeLast('.')
        var file = File(dir, fileName)
        var n = 1
        // For example, with "video.mp4" and "video (1).mp4" present, the loop stops at "video
        // (2).mp4"; "a.tar.gz" becomes "a.tar (1).gz".
        while (file.exists()) file = File(dir, "$stem (${n++})${fileName.removePrefix(stem)}")
        return file
    }

    // ===== URL/文件名解析 =====
    private fun resolveUrl(downloadUrl: String, mediaId: String): String {
        val base = prefManager.getBaseUrl().trimEnd(*charArrayOf())
        val raw = downloadUrl.trim()
        return when {
            raw.startsWith("http://") || raw.startsWith("https://") -> raw
            raw.startsWith("/") -> "$base$raw"
            raw.isNotBlank() -> "$base/$raw"
            else -> "$base/api/media/stream/$mediaId"
        }
    }

    /**
     * Returns -1 when the header is missing, has no slash, or has a non-numeric total such as "*".
     */
    private fun parseTotalSize(contentRange: String?): Long {
        if (contentRange.isNullOrBlank()) return -1
        val idx = contentRange.lastIndexOf('/')
        if (idx < 0) return -1
        val segment = contentRange.substring(idx + 1).trim()
        return segment.toLongOrNull() ?: -1
    }

    /**
     * The RFC 5987 filename* form wins and is percent-decoded after the "''" charset prefix, e.g.
     * "UTF-8''a%20b.mp4" gives "a b.mp4"; plain filename= is returned without decoding.
     */
    private fun parseFileName(contentDisposition: String?): String {
        if (contentDisposition.isNullOrBlank()) return ""
        val starKey = "filename*="
        val starIdx = contentDisposition.indexOf(starKey)
        if (starIdx >= 0) {
            val value = contentDisposition.substring(starIdx + starKey.length)
                .substringBefore(';').trim().trim(*charArrayOf())
            return decodeUrlComponent(value.substringAfter("''", value))
        }
        val key = "filename="
        val idx = contentDisposition.indexOf(key)
        if (idx < 0) return ""
        return contentDisposition.substring(idx + key.length)
            .substringBefore(';').trim().trim(*charArrayOf()).trim()
    }

    /**
     * Malformed percent escapes make the input come back unchanged; URLDecoder also turns '+' into
     * a space.
     */
    private fun decodeUrlComponent(value: String): String =
        runCatching { URLDecoder.decode(value, "UTF-8") }.getOrElse { value }

    /**
     * Any dot counts as an existing extension, so "clip.v2" is kept as it is. Unmatched or null
     * Content-Type adds nothing.
     */
    private fun ensureExtension(name: String, contentType: String?): String {
        if (name.contains('.')) return sanitizeFileName(name)
        val ext = when {
            contentType?.contains("video/mp4") == true -> ""
            contentType?.contains("image/gif") == true -> ".gif"
            contentType?.contains("image/jpeg") == true -> ".jpg"
            contentType?.contains("image/png") == true -> ".png"
            contentType?.contains("text/plain") == true -> ".txt"
            else -> ""
        }
        return sanitizeFileName(name + ext)
    }

    /**
     * Characters that are invalid in common file systems become '_'; a name that ends up blank
     * gets a timestamp name.
     */
    private fun sanitizeFileName(name: String): String {
        val safe = name
            .replace('/', '_').replace('\\', '_').replace(':', '_')
            .replace('*', '_').replace('?', '_').replace('"', '_')
            .replace('<', '_').replace('>', '_').replace('|', '_')
            .trim()
        return safe.ifBlank { "download_${System.currentTimeMillis()}" }
    }

    private fun guessMimeType(fileName: String): String {
        // The extension is matched case-insensitively; a name without a dot maps to
        // application/octet-stream.
        val ext = fileName.substringAfterLast('.', "").lowercase()
        return when (ext) {
            "mp4", "m4v" -> "video/mp4"
            "mkv" -> "video/x-matroska"
            "mov" -> "video/quicktime"
            "avi" -> "video/x-msvideo"
            "webm" -> ""
            "jpg", "jpeg" -> "image/jpeg"
            "png" -> "image/png"
            "gif" -> "image/gif"
            "webp" -> ""
            "bmp" -> "image/bmp"
            "txt" -> "text/plain"
            else -> "application/octet-stream"
        }
    }
}
