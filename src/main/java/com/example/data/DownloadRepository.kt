/*
 * Keeps the app's list of server-side download tasks in step with a local download engine. Each
 * public suspend call talks to the remote API on the IO dispatcher and wraps the outcome in a
 * Result. On success it updates the shared downloadedIds set under a mutex and starts, pauses or
 * cancels the matching engine task. fetchDownloads parses several JSON layouts into DownloadTask
 * values and restarts engine work for tasks the server still reports as downloading. The delete
 * helpers remove the engine's recorded file, the published file, the partial file and any name
 * matches in the app's own directories.
 */
package com.example.data

import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log

import com.example.data.download.DownloadEngine
import com.example.data.download.LocalDownloadState
import com.example.data.remote.ApiClient

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.json.JSONArray
import org.json.JSONObject

/**
 * The constructor is private, so instances come only from getInstance, which passes the
 * application context.
 */
class DownloadRepository private constructor(
    private val context: Context
) {
    private val apiClient = ApiClient.getInstance(context)
    private val downloadEngine = DownloadEngine.getInstance(context)
    /**
     * Guards the read-then-replace updates of _downloadedIds so that concurrent adds, fetches and
     * removals do not overwrite each other's changes.
     */
    private val mutex = Mutex()

    /**
     * Re-exposes the engine's per-task state flow, keyed the same way as the ids passed to
     * downloadEngine.
     */
    val localStates: StateFlow<Map<String, LocalDownloadState>> = downloadEngine.states

    /**
     * Media ids known to be queued on the server. Adds, fetches and 409-style replies grow it;
     * removeDownloadedId and clearAllDownloads shrink it.
     */
    private val _downloadedIds = MutableStateFlow<Set<String>>(emptySet())
    val downloadedIds: StateFlow<Set<String>> = _downloadedIds.asStateFlow()

    /**
     * Reads the current snapshot without taking the mutex, so an update that is still in flight
     * may not be seen yet.
     */
    fun isDownloaded(mediaId: String) = _downloadedIds.value.contains(mediaId)

    /**
     * success(true) means the server created a new task, and success(false) means the item was
     * already queued, whether known locally or reported by the server. A blank id, any other HTTP
     * error or any thrown error gives failure.
     */
    suspend fun addDownload(mediaId: String): Result<Boolean> = withContext(Dispatchers.IO) {
        if (mediaId.isBlank()) return@withContext Result.failure(IllegalArgumentException("mediaId is empty"))
        // This returns early without a network call. downloadMedia then starts the engine for the
        // existing task through startEngineByMediaId.
        if (isDownloaded(mediaId)) {
            return@withContext Result.success(false)
        }
        try {
            val mediaIdValue = mediaIdToJsonValue(mediaId)
            val response = apiClient.apiService.addDownload(mapOf("mediaId" to mediaIdValue))
            if (response.isSuccessful) {
                mutex.withLock {
                    // The id is recorded before the body is parsed, so it is marked even when
                    // parseCreatedDownload yields an empty id and URL.
                    _downloadedIds.value = _downloadedIds.value + mediaId
                }
                // 新建的任务立即交给本地引擎（返回里没有任务 id 时由下载列表同步启动）
                val (downloadId, downloadUrl) = parseCreatedDownload(response.body()?.string().orEmpty())
                downloadEngine.start(downloadId, mediaId, downloadUrl)
                Log.d("DownloadRepository", "addDownload success for $mediaId")
                Result.success(true)
            } else {
                val code = response.code()
                val err = response.errorBody()?.string().orEmpty()
                Log.w("DownloadRepository", "addDownload failed HTTP $code: $err")
                // A 409, or an error body that mentions existence, counts as already queued: the
                // id is recorded and success(false) is returned, which makes downloadMedia start
                // the engine for the existing task.
                if (code == 409 || err.contains("exist", ignoreCase = true) || err.contains("已存在", ignoreCase = true)) {
                    mutex.withLock { _downloadedIds.value = _downloadedIds.value + mediaId }
                    Result.success(false)
                } else {
                    Result.failure(Exception("HTTP $code $err"))
                }
            }
        } catch (e: Throwable) {
            Log.e("DownloadRepository", "addDownload exception: ${e.message}", e)
            Result.failure(e)
        }
    }

    suspend fun fetchDownloads(): Result<List<DownloadTask>> = withContext(Dispatchers.IO) {
        try {
            val response = apiClient.apiService.getDownloads()
            // A successful status with no body takes the failure branch, and the error body is
            // read for the message.
            if (response.isSuccessful && response.body() != null) {
                val raw = response.body()!!.string()
                Log.d("DownloadRepository", "fetchDownloads response length: ${raw.length}")
                val parsed = parseDownloadsList(raw)
                // Blank media ids are dropped. The result is merged into the set, not replacing
                // it, so ids added locally but missing from this list stay marked.
                val mediaIds = parsed.mapNotNull { task ->
                    task.mediaId.takeIf { it.isNotBlank() }
                }.toSet()
                mutex.withLock { _downloadedIds.value = _downloadedIds.value + mediaIds }
                // 对仍在下载中的任务同步启动本地引擎
                parsed.forEach { task -> reconcileEngine(task) }
                Result.success(parsed)
            } else {
                val code = response.code()
                val err = response.errorBody()?.string().orEmpty()
                Log.w("DownloadRepository", "fetchDownloads failed HTTP $code: $err")
                Result.failure(Exception("HTTP $code $err"))
            }
        } catch (e: Throwable) {
            Log.e("DownloadRepository", "fetchDownloads exception: ${e.message}", e)
            Result.failure(e)
        }
    }

    /**
     * The engine is paused before the server call, so the local transfer stops even when the pause
     * request fails.
     */
    suspend fun pauseDownload(id: String): Result<Unit> = withContext(Dispatchers.IO) {
        downloadEngine.pause(id)
        try {
            val response = apiClient.apiService.pauseDownload(id)
            if (response.isSuccessful) {
                Log.d("DownloadRepository", "pauseDownload success for $id")
                Result.success(Unit)
            } else {
                val code = response.code()
                val err = response.errorBody()?.string().orEmpty()
                Log.w("DownloadRepository", "pauseDownload failed HTTP $code: $err")
                Result.failure(Exception("HTTP $code $err"))
            }
        } catch (e: Throwable) {
            Log.e("DownloadRepository", "pauseDownload exception: ${e.message}", e)
            Result.failure(e)
        }
    }

    /**
     * The engine restarts only after the server accepts the resume. The blank default mediaId is
     * passed to the engine unchanged.
     */
    suspend fun resumeDownload(id: String, mediaId: String = ""): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val response = apiClient.apiService.resumeDownload(id)
            if (response.isSuccessful) {
                downloadEngine.start(id, mediaId)
                Log.d("DownloadRepository", "resumeDownload success for $id")
                Result.success(Unit)
            } else {
                val code = response.code()
                val err = response.errorBody()?.string().orEmpty()
                Log.w("DownloadRepository", "resumeDownload failed HTTP $code: $err")
                Result.failure(Exception("HTTP $code $err"))
            }
        } catch (e: Throwable) {
            Log.e("DownloadRepository", "resumeDownload exception: ${e.message}", e)
            Result.failure(e)
        }
    }

    /**
     * The local path is read before the engine task is cancelled. The file is deleted only after
     * the server confirms. The engine task is cancelled whatever the server answers, and
     * downloadedIds is left unchanged here.
     */
    suspend fun deleteDownload(id: String, deleteLocalFile: Boolean = true): Result<Unit> = withContext(Dispatchers.IO) {
        val existing = downloadEngine.stateOf(id)
        val localPath = existing?.localPath.orEmpty()
        downloadEngine.cancel(id)
        try {
            val response = apiClient.apiService.deleteDownload(id)
            if (response.isSuccessful) {
                if (deleteLocalFile && localPath.isNotBlank()) {
                    deleteFileAt(localPath)
                }
                Log.d("DownloadRepository", "deleteDownload success for $id")
                Result.success(Unit)
            } else {
                val code = response.code()
                val err = response.errorBody()?.string().orEmpty()
                Log.w("DownloadRepository", "deleteDownload failed HTTP $code: $err")
                Result.failure(Exception("HTTP $code $err"))
            }
        } catch (e: Throwable) {
            Log.e("DownloadRepository", "deleteDownload exception: ${e.message}", e)
            Result.failure(e)
        }
    }

    /**
     * Only the server list and the in-memory id set are cleared. Engine tasks and local files are
     * not touched by this call.
     */
    suspend fun clearAllDownloads(): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val response = apiClient.apiService.clearAllDownloads()
            if (response.isSuccessful) {
                mutex.withLock { _downloadedIds.value = emptySet() }
                Log.d("DownloadRepository", "clearAllDownloads success")
                Result.success(Unit)
            } else {
                val code = response.code()
                val err = response.errorBody()?.string().orEmpty()
                Log.w("DownloadRepository", "clearAllDownloads failed HTTP $code: $err")
                Result.failure(Exception("HTTP $code $err"))
            }
        } catch (e: Throwable) {
            Log.e("DownloadRepository", "clearAllDownloads exception: ${e.message}", e)
            Result.failure(e)
        }
    }

    suspend fun removeDownloadedId(mediaId: String) {
        // Blank ids are ignored. The set is replaced under the same mutex as adds and fetches.
        if (mediaId.isBlank()) return
        mutex.withLock { _downloadedIds.value = _downloadedIds.value - mediaId }
    }

    /**
     * Returns how many files were deleted across all the strategies below, which run one after
     * another rather than stopping at the first success. When fileName and mediaId are both blank,
     * the directory scan matches nothing.
     */
    suspend fun deleteLocalFilesForTask(
        fileName: String,
        mediaId: String,
        localPath: String = "",
        downloadId: String = ""
    ): Int = withContext(Dispatchers.IO) {
        var deleted = 0

        // Engine-recorded path first
        if (localPath.isNotBlank() && deleteFileAt(localPath)) deleted++

        if (fileName.isNotBlank()) {
            deleted += deletePublishedFile(fileName)
        }

        // Partial file for this download id
        if (downloadId.isNotBlank()) {
            // Partial data for a task lives in partialDir under the name part_ followed by the
            // download id.
            val part = File(partialDir(), "part_$downloadId")
            if (part.exists() && part.delete()) deleted++
        }

        // Fallback scan in known directories
        val dirs = listOfNotNull(
            context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
            context.getExternalFilesDir(Environment.DIRECTORY_MOVIES),
            File(context.filesDir, "downloads")
        ).distinct()
        dirs.forEach { dir ->
            if (dir.exists() && dir.isDirectory) {
                // The scan starts at depth 0. deleteMatchingFiles stops descending beyond depth 2.
                deleted += deleteMatchingFiles(dir, fileName, mediaId, 0)
            }
        }
        Log.d(
            "DownloadRepository",
            "deleteLocalFilesForTask(fileName=$fileName, mediaId=$mediaId) -> deleted $deleted file(s)"
        )
        deleted
    }

    /**
     * The engine's recorded path wins when it is non-blank. Otherwise a completed task gives the
     * folder path plus its file name, and a started task, with progress 30 for example, gives the
     * folder path with a trailing slash. A task with no progress gives an empty string.
     */
    fun resolveLocalPath(task: DownloadTask): String {
        val engineState = downloadEngine.stateOf(task.id)
        engineState?.localPath?.takeIf { it.isNotBlank() }?.let { return it }
        return if (task.status == DownloadStatus.COMPLETED) {
            // 成品位于公共下载目录 Downloads/小木鱼/，这里给出可读的路径提示
            "${publicDownloadFolderPath()}/${task.fileName}"
        } else if (task.progress > 0) {
            "${publicDownloadFolderPath()}/"
        } else {
            ""
        }
    }

    /**
     * Builds a display path string under the external storage root. Nothing is created or checked
     * on disk.
     */
    fun publicDownloadFolderPath(): String =
        Environment.getExternalStorageDirectory().absolutePath +
            "/${Environment.DIRECTORY_DOWNLOADS}/小木鱼"

    /**
     * Uses the app-specific external Downloads directory, or files/downloads in internal storage
     * when that is unavailable, then nests the named subfolder and .partial beneath it.
     */
    private fun partialDir(): File {
        val base = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            ?: File(context.filesDir, "downloads")
        return File(base, "小木鱼/.partial")
    }

    /**
     * Returns true only when the path names an existing regular file that was deleted. Directories
     * are never removed. Exceptions are logged and give false.
     */
    private fun deleteFileAt(path: String): Boolean = try {
        val f = File(path)
        f.exists() && f.isFile && f.delete()
    } catch (e: Throwable) {
        Log.w("DownloadRepository", "deleteFileAt failed: ${e.message}")
        false
    }

    /**
     * From Android Q on, this deletes MediaStore Downloads rows whose display name equals fileName
     * and whose relative path contains the subfolder name, and returns the row count. Older
     * versions delete the file directly from the public Downloads subfolder and return 1 or 0.
     */
    private fun deletePublishedFile(fileName: String): Int = try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            context.contentResolver.delete(
                MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                "_display_name = ? AND relative_path LIKE ?",
                arrayOf(fileName, "%小木鱼%")
            )
        } else {
            val f = File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "小木鱼"
            )
            val target = File(f, fileName)
            if (target.exists() && target.delete()) 1 else 0
        }
    } catch (e: Throwable) {
        Log.w("DownloadRepository", "deletePublishedFile failed: ${e.message}")
        0
    }

    companion object {
        @Volatile
        private var instance: DownloadRepository? = null

        fun getInstance(context: Context): DownloadRepository {
            return instance ?: synchronized(this) {
                instance ?: DownloadRepository(context.applicationContext).also { instance = it }
            }
        }
    }

    /**
     * 解析创建下载的返回。容错顶层与 data/result 包一层。
     */
    private fun parseCreatedDownload(raw: String): Pair<String, String> {
        // Bodies that are empty or not an object, such as an array, give an empty pair. For
        // example, {"data":{"id":7,"url":"u"}} yields ("7", "u").
        val s = raw.trim()
        if (!s.startsWith("{")) return Pair("", "")
        return try {
            val root = JSONObject(s)
            // optJSONObject returns null for a data value that is not an object, so a string data
            // falls through to result and then to the root.
            val obj = root.optJSONObject("data") ?: root.optJSONObject("result") ?: root
            val id = firstNonBlankKey(obj, "downloadId", "DownloadID", "download_id", "id", "ID", "taskId", "TaskID", "task_id")
            val url = firstNonBlankKey(
                obj,
                "downloadUrl", "DownloadURL", "download_url", "url", "URL", "streamUrl", "path"
            )
            Pair(id, url)
        } catch (e: Exception) {
            Log.w("DownloadRepository", "parseCreatedDownload error: ${e.message}")
            Pair("", "")
        }
    }

    /**
     * Keys are tried in the given order. Non-string values go through toString, so 7 becomes "7".
     * Explicit JSON nulls, blank values and the literal text "null" are skipped, and an empty
     * string means no key matched.
     */
    private fun firstNonBlankKey(obj: JSONObject, vararg keys: String): String {
        for (k in keys) {
            if (!obj.has(k) || obj.isNull(k)) continue
            val s = obj.opt(k)?.toString()?.trim().orEmpty()
            if (s.isNotEmpty() && s != "null") return s
        }
        return ""
    }

    /**
     * Runs a full fetchDownloads and takes the first task whose mediaId matches. A completed task
     * or no match leaves the engine alone, and a failed fetch does nothing.
     */
    private suspend fun startEngineByMediaId(mediaId: String) {
        fetchDownloads().getOrNull()?.firstOrNull { it.mediaId == mediaId }?.let { task ->
            if (task.status == DownloadStatus.COMPLETED) return
            downloadEngine.start(task.id, task.mediaId, "", task.fileName)
        }
    }

    /**
     * 加入服务器下载队列，并启动本地下载引擎。新任务由 addDownload 启动；已在队列中的任务在这里启动。
     */
    suspend fun downloadMedia(mediaId: String): Result<Boolean> {
        val added = addDownload(mediaId)
        // Only success(false) triggers the extra start, because success(true) was already started
        // in addDownload and failures start nothing.
        if (added.getOrNull() == false) startEngineByMediaId(mediaId)
        return added
    }

    /**
     * Acts only on tasks the server reports as downloading. The file name hint is set even when
     * the start is skipped. Tasks the engine is running, has marked failed or has completed are
     * not restarted.
     */
    private fun reconcileEngine(task: DownloadTask) {
        if (task.status != DownloadStatus.DOWNLOADING) return
        downloadEngine.setFileNameHint(task.id, task.fileName)
        if (downloadEngine.isRunning(task.id) || downloadEngine.isFailed(task.id)) return
        if (downloadEngine.stateOf(task.id)?.status == DownloadEngine.STATUS_COMPLETED) return
        downloadEngine.start(task.id, task.mediaId, "", task.fileName)
    }

    private fun deleteMatchingFiles(
        dir: File,
        fileName: String,
        mediaId: String,
        depth: Int
    ): Int {
        // The root is depth 0, so files in it and up to two subdirectory levels below are checked.
        // A directory listFiles cannot read counts as 0.
        if (depth > 2) return 0
        var deleted = 0
        val children = dir.listFiles() ?: return 0
        children.forEach { child ->
            if (child.isDirectory) {
                deleted += deleteMatchingFiles(child, fileName, mediaId, depth + 1)
                return@forEach
            }
            if (!child.isFile) return@forEach
            val name = child.name
            val matched = matchesDownloadFile(name, fileName, mediaId)
            if (matched && child.delete()) {
                deleted++
                Log.d("DownloadRepository", "Deleted local download file: ${child.absolutePath}")
            }
        }
        return deleted
    }

    /**
     * fileName matches ignore case, including its .part and .tmp variants. The mediaId tests are
     * case-sensitive: with mediaId 42, "42_a.mp4" and "media_42.mp4" both match, but "media_420.mp4" does
     * not.
     */
    private fun matchesDownloadFile(candidateName: String, fileName: String, mediaId: String): Boolean {
        // A blank fileName skips the name tests, leaving only the mediaId patterns.
        if (fileName.isNotBlank()) {
            if (candidateName.equals(fileName, ignoreCase = true)) return true
            if (candidateName.equals("$fileName.part", ignoreCase = true)) return true
            if (candidateName.equals("$fileName.tmp", ignoreCase = true)) return true
        }
        if (mediaId.isNotBlank()) {
            if (candidateName.startsWith("${mediaId}_")) return true
            if (candidateName == "media_$mediaId" || candidateName.startsWith("media_${mediaId}.")) return true
        }
        return false
    }

    /**
     * 兼容多种后端包装：
     * 1) 直接数组
     * 2) { "data": [...] } / list / tasks / downloads / items
     * 3) { "data": { "list": [...] } } / tasks / downloads / items
     */
    private fun parseDownloadsList(rawJson: String): List<DownloadTask> {
        // Elements are appended to out as they are parsed, so an exception partway through an
        // array returns the tasks parsed before it.
        val out = mutableListOf<DownloadTask>()
        val s = rawJson.trim()
        if (s.isEmpty()) return out
        return try {
            val array: JSONArray? = when {
                s.startsWith("[") -> JSONArray(s)
                s.startsWith("{") -> {
                    val root = JSONObject(s)
                    when {
                        // The top-level arrays are checked in a fixed order, data, list, tasks,
                        // downloads and items, and a data object is searched only when none of
                        // them is an array.
                        root.has("data") && root.get("data") is JSONArray -> root.getJSONArray("data")
                        root.has("list") && root.get("list") is JSONArray -> root.getJSONArray("list")
                        root.has("tasks") && root.get("tasks") is JSONArray -> root.getJSONArray("tasks")
                        root.has("downloads") && root.get("downloads") is JSONArray -> root.getJSONArray("downloads")
                        root.has("items") && root.get("items") is JSONArray -> root.getJSONArray("items")
                        root.has("data") && root.get("data") is JSONObject -> {
                            val d = root.getJSONObject("data")
                            when {
                                d.has("list") && d.get("list") is JSONArray -> d.getJSONArray("list")
                                d.has("tasks") && d.get("tasks") is JSONArray -> d.getJSONArray("tasks")
                                d.has("downloads") && d.get("downloads") is JSONArray -> d.getJSONArray("downloads")
                                d.has("items") && d.get("items") is JSONArray -> d.getJSONArray("items")
                                else -> null
                            }
                        }
                        else -> null
                    }
                }
                else -> null
            }
            if (array != null) {
                extractTasksFromArray(array, out)
            }
            out
        } catch (e: Exception) {
            Log.w("DownloadRepository", "parseDownloadsList error: ${e.message}", e)
            out
        }
    }

    private fun extractTasksFromArray(arr: JSONArray, out: MutableList<DownloadTask>) {
        // The formatter is used only to stamp the current time on tasks that have no creation
        // field.
        val createdFormatter = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue
            // Key priority runs from ID to downloadId. When none is present, the array index is
            // used, so the third element gets "2".
            val id = when {
                obj.has("ID") -> obj.optString("ID")
                obj.has("id") -> obj.optString("id")
                obj.has("taskId") -> obj.optString("taskId")
                obj.has("task_id") -> obj.optString("task_id")
                obj.has("downloadId") -> obj.optString("downloadId")
                else -> i.toString()
            }.trim()
            // A task is skipped only when a present id key holds a blank value.
            if (id.isBlank()) continue

            val mediaObj = obj.optJSONObject("Media") ?: obj.optJSONObject("media")
            val mediaPath = mediaObj?.let {
                firstNonBlankKey(it, "Name", "name", "FileName", "fileName", "Path", "path")
            }.orEmpty()
            // A media path such as "videos/a.mp4" is reduced to "a.mp4". A name taken from the
            // Media object takes precedence over every name field on the task.
            val normalizedMediaName = mediaPath.substringAfterLast('/')

            val fileName = when {
                normalizedMediaName.isNotBlank() -> normalizedMediaName
                obj.has("fileName") -> obj.optString("fileName")
                obj.has("file_name") -> obj.optString("file_name")
                obj.has("FileName") -> obj.optString("FileName")
                obj.has("name") -> obj.optString("name")
                obj.has("Name") -> obj.optString("Name")
                obj.has("title") -> obj.optString("title")
                obj.has("Title") -> obj.optString("Title")
                obj.has("LocalPath") -> obj.optString("LocalPath").substringAfterLast('/')
                else -> "视频下载_${id.takeLast(4)}"
            }.let { raw ->
                val cleaned = sanitizeMediaText(raw)
                cleaned.ifEmpty { "视频下载任务" }
            }

            // The type comes from the Media object, then from the task, and finally falls back to
            // the file name.
            val fileType = mediaObj?.let { firstNonBlankKey(it, "Type", "type") }
                .orEmpty()
                .ifBlank { firstNonBlankKey(obj, "Type", "type") }
                .ifBlank { fileName }

            val statusRaw =
                when {
                    obj.has("Status") -> obj.optString("Status")
                    obj.has("status") -> obj.optString("status")
                    obj.has("state") -> obj.optString("state")
                    else -> ""
                }
                    .trim()
                    .lowercase(Locale.ROOT)
            // The result is -1 when the key is missing. It is used only to choose a status for an
            // unrecognised status string.
            val progressInt = if (obj.has("Progress")) {
                obj.optInt("Progress", -1)
            } else {
                obj.optInt("progress", -1)
            }
            // The first matching rule wins, so "download_failed" becomes FAILED, and "downloaded" or
            // "download_success" COMPLETED, before the "down" test is reached. An unknown status with
            // progress below 100, or no progress at all, defaults to DOWNLOADING.
            val status = when {
                statusRaw.contains("fail") || statusRaw.contains("error") || statusRaw == "失败" ->
                    DownloadStatus.FAILED
                statusRaw.contains("pause") || statusRaw.contains("stop") || statusRaw == "已暂停" ->
                    DownloadStatus.PAUSED
                statusRaw.contains("complete") || statusRaw.contains("done") || statusRaw.contains("finish") ||
                    statusRaw.contains("success") || statusRaw.contains("downloaded") || statusRaw == "已完成" ->
                    DownloadStatus.COMPLETED
                statusRaw.contains("down") || statusRaw.contains("progress") || statusRaw.contains("run") || statusRaw == "下载中" ->
                    DownloadStatus.DOWNLOADING
                progressInt >= 100 -> DownloadStatus.COMPLETED
                else -> DownloadStatus.DOWNLOADING
            }

            val createdAtRaw = when {
                obj.has("CreatedAt") -> obj.optString("CreatedAt")
                obj.has("createdAt") -> obj.optString("createdAt")
                obj.has("created_at") -> obj.optString("created_at")
                obj.has("createTime") -> obj.optString("createTime")
                obj.has("create_time") -> obj.optString("create_time")
                obj.has("time") -> obj.optString("time")
                obj.has("date") -> obj.optString("date")
                else -> ""
            }.trim()

            // A value containing T, of the form yyyy-MM-ddTHH:mm:ss, becomes yyyy-MM-dd HH:mm.
            // Other values are cut to 19 characters. A missing value takes the current time, so it
            // differs on each fetch.
            val createdAt = if (createdAtRaw.isNotBlank()) {
                if (createdAtRaw.contains("T")) {
                    createdAtRaw.replace("T", " ").take(16)
                } else {
                    createdAtRaw.take(19)
                }
            } else {
                createdFormatter.format(Date())
            }

            // Without a media key, the task id doubles as the media id, and this value feeds
            // downloadedIds and the file matching.
            val mediaId = when {
                obj.has("MediaID") -> obj.optString("MediaID")
                obj.has("mediaId") -> obj.optString("mediaId")
                obj.has("media_id") -> obj.optString("media_id")
                else -> id
            }

            // Because zero values are skipped, TotalSize 0 together with size 500 yields 500.
            val totalSize = optLongFlexible(
                obj,
                "TotalSize", "totalSize", "total_size", "size", "Size"
            )
            val downloadedSize = optLongFlexible(
                obj,
                "Downloaded", "downloaded", "downloadedSize", "downloaded_size"
            )
            var progressValue = optDoubleFlexible(
                obj,
                "Progress", "progress", "percent", "percentage"
            )
            // A value in (0, 1) is read as a fraction, so 0.5 becomes 50. Exactly 1 is the whole only
            // for a completed task; otherwise it is 1 percent.
            if (progressValue > 0 && (progressValue < 1.0 || status == DownloadStatus.COMPLETED)) {
                progressValue *= 100.0
            }
            // After scaling, 42.7 truncates to 42, 150 clamps to 100, and any value at or below 0
            // becomes 0.
            val progress = when {
                progressValue <= 0 -> 0
                else -> progressValue.toInt()
            }.coerceIn(0, 100)
            val speed = optLongFlexible(obj, "Speed", "speed", "speedBytesPerSec", "downloadSpeed")

            out.add(
                DownloadTask(
                    id = id,
                    fileName = fileName,
                    status = status,
                    createdAt = createdAt,
                    mediaId = mediaId,
                    mediaType = fileType,
                    progress = progress,
                    speedBytesPerSec = speed,
                    totalSizeBytes = totalSize,
                    downloadedBytes = downloadedSize
                )
            )
        }
    }

    /**
     * Returns the first non-zero value among the keys in order. Null, missing, zero and values
     * optLong cannot convert all move on to the next key, and 0 is returned when none qualifies.
     */
    private fun optLongFlexible(obj: JSONObject, vararg keys: String): Long {
        for (k in keys) {
            if (obj.has(k) && !obj.isNull(k)) {
                val v = obj.optLong(k, 0L)
                if (v != 0L) return v
            }
        }
        return 0L
    }

    /**
     * Works like optLongFlexible for doubles, so a Progress of 0 lets a non-zero progress or
     * percent value win.
     */
    private fun optDoubleFlexible(obj: JSONObject, vararg keys: String): Double {
        for (k in keys) {
            if (obj.has(k) && !obj.isNull(k)) {
                val v = obj.optDouble(k, 0.0)
                if (v != 0.0) return v
            }
        }
        return 0.0
    }
}
