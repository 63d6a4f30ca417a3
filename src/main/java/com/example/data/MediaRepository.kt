/*
 * Wraps the media server's listing, search and stream endpoints and returns the results as
 * Result-wrapped Kotlin models, with network calls switched to Dispatchers.IO. There are two ways
 * to list a directory. fetchAllMediaFiles pulls the whole tree in one request, then
 * filterDirectoryFromFiles cuts one directory out of it locally; fetchDirectory, fetchFolderList,
 * fetchFileList and fetchMediaDirectory are built on that pair. fetchDirectoryPage instead asks
 * the server for one page of one directory, using v = 2. Loosely shaped JSON goes through
 * parseItemsArray, parseItemsObject and parseSingleItem, which append into folder and file lists
 * owned by the caller; paged and search rows go through parseServerItem and parseSearchItem.
 * Stream URLs and text downloads use the base URL and token held by PrefManager.
 */
package com.example.data

import android.content.Context
import android.util.Log
import com.example.data.local.PrefManager
import com.example.data.remote.ApiClient
import java.nio.ByteBuffer
import java.nio.charset.Charset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no mutable state of its own, so its methods can be called in any order; every call
 * re-reads settings and the network.
 */
class MediaRepository(private val context: Context) {
    /**
     * Supplies the base URL for stream links and the access token for fetchTextContent.
     */
    private val prefManager = PrefManager(context)
    /**
     * Shared client; its apiService serves listing and search, and its mediaOkHttpClient serves
     * raw stream downloads.
     */
    private val apiClient = ApiClient.getInstance(context)

    companion object {
        private const val TAG = "MediaRepository"
    }

    /**
     * Lists every file of the target type by requesting the root listing. It accepts three body
     * shapes: a bare array, an object with a data field that is an array or an object, or an
     * object whose lists sit at top level. Folders are collected while parsing but thrown away, so
     * only files come back.
     */
    suspend fun fetchAllMediaFiles(targetType: MediaType): Result<List<MediaFileItem>> = withContext(Dispatchers.IO) {
        // JSON parse errors thrown below become a failed Result and are logged by onFailure. The
        // early return@withContext exits leave runCatching directly, so they are not logged there.
        runCatching {
            val response = apiClient.apiService.getMediaList(path = "")
            if (response.isSuccessful && response.body() != null) {
                val jsonStr = response.body()!!.string()
                // A blank body counts as success with no files, not as an error.
                if (jsonStr.isBlank()) return@runCatching emptyList()

                val folders = mutableListOf<FolderItem>()
                val files = mutableListOf<MediaFileItem>()
                val trimmed = jsonStr.trim()
                if (trimmed.startsWith("[")) {
                    val jsonArray = JSONArray(trimmed)
                    parseItemsArray(jsonArray, "", targetType, folders, files)
                } else {
                    val jsonObj = JSONObject(trimmed)
                    // A missing code counts as 200. Failure needs a code other than 200 or 0 and
                    // also an error key, so {"code":500,"error":"x"} fails with "x", while
                    // {"code":500} alone goes on to parsing.
                    val code = jsonObj.optInt("code", 200)
                    if (code != 200 && code != 0 && jsonObj.has("error")) {
                        return@withContext Result.failure(Exception(jsonObj.optString("error", "")))
                    }
                    if (jsonObj.has("data") && !jsonObj.isNull("data")) {
                        val dataObj = jsonObj.get("data")
                        when (dataObj) {
                            is JSONArray -> parseItemsArray(dataObj, "", targetType, folders, files)
                            is JSONObject -> parseItemsObject(dataObj, "", targetType, folders, files)
                        }
                    } else {
                        // With no data field, the top-level object is searched for list keys
                        // itself.
                        parseItemsObject(jsonObj, "", targetType, folders, files)
                    }
                }
                // distinctBy keeps the first item for each id, in server order.
                return@runCatching files.distinctBy { it.id }
            } else {
                val code = response.code()
                // The error body is a one-shot stream, so it is read once here and reused for
                // logging and classification.
                val errBody = response.errorBody()?.string().orEmpty()
                Log.w(TAG, "fetchAllMediaFiles HTTP $code: $errBody")
                when {
                    code == 401 || errBody.contains("") ->
                        return@withContext Result.failure(Exception("请先在个人中心登录账号"))
                    code == 503 && isIndexUpdatingBody(errBody) ->
                        return@withContext Result.failure(indexUpdatingException(errBody))
                    else ->
                        return@withContext Result.failure(Exception("" + code + ")"))
                }
            }
        }.onFailure { t ->
            Log.e(TAG, "fetchAllMediaFiles error: ${t.message}", t)
        }
    }

    /**
     * Asks the server for a single page of one directory and its subfolders, so nothing is
     * filtered locally. Errors, including JSON parse failures, come back as failed Results and are
     * never thrown.
     */
    suspend fun fetchDirectoryPage(
        path: String,
        targetType: MediaType,
        page: Int = 1,
        size: Int = 20,
        sort: String = "name"
    ): Result<MediaDirectoryPage> = withContext(Dispatchers.IO) {
        val normalized = path.trim()
        // " Movies/2024 " becomes normalized "Movies/2024" and dirParam "/Movies/2024"; a blank
        // path sends "" for the root.
        val dirParam = normalized.takeIf { it.isNotEmpty() }?.let { "/$it" } ?: ""
        try {
            val response = apiClient.apiService.getMediaList(
                path = dirParam,
                type = targetType.serverType,
                page = page,
                size = size,
                sort = sort,
                v = 2,
            )
            if (response.isSuccessful && response.body() != null) {
                val raw = response.body()!!.string().trim()
                // An empty body yields an empty last page, with hasServerDirs set to true.
                if (raw.isEmpty()) {
                    return@withContext Result.success(
                        MediaDirectoryPage(
                            currentPath = normalized,
                            folders = emptyList(),
                            files = emptyList(),
                            hasServerDirs = true,
                            page = page,
                            hasMore = false,
                            total = 0,
                            indexVersion = 0,
                        )
                    )
                }
                // The paged endpoint must answer with an object; a bare array would throw here and
                // end in the catch block.
                val root = JSONObject(raw)
                val fileRows = mutableListOf<MediaFileItem>()
                // The file rows are either data itself as an array, or an array nested inside a
                // data object.
                val dataField = root.opt("data")
                when (dataField) {
                    is JSONArray -> {
                        for (i in 0 until dataField.length()) {
                            parseServerItem(dataField.optJSONObject(i) ?: continue, normalized, targetType)?.let { fileRows.add(it) }
                        }
                    }
                    is JSONObject -> {
                        // "files" is used when present, and "items" only as a fallback.
                        val nested = dataField.optJSONArray("files") ?: dataField.optJSONArray("items")
                        if (nested != null) {
                            for (i in 0 until nested.length()) {
                                parseServerItem(nested.optJSONObject(i) ?: continue, normalized, targetType)?.let { fileRows.add(it) }
                            }
                        }
                    }
                }

                val folders = mutableListOf<FolderItem>()
                val dirs = root.optJSONArray("dirs")
                if (dirs != null) {
                    for (i in 0 until dirs.length()) {
                        val obj = dirs.optJSONObject(i) ?: continue
                        // The child path uses the raw trimmed name, and only the display name is
                        // sanitized. The raw name is shown if sanitizing leaves it blank.
                        val name = obj.optString("name").trim()
                        if (name.isNotBlank()) {
                            val folderName = sanitizeMediaText(name).ifBlank { name }
                            val childPath = if (normalized.isEmpty()) name else "$normalized/$name"
                            folders.add(
                                FolderItem(
                                    name = folderName,
                                    path = childPath,
                                    count = obj.optInt("fileCount", -1).takeIf { it > 0 },
                                )
                            )
                        }
                    }
                }

                // Values the server omits fall back to local ones. The requested page is kept,
                // hasMore becomes false, total becomes the number of parsed rows counted before
                // dedup, and indexVersion becomes 0.
                Result.success(
                    MediaDirectoryPage(
                        currentPath = normalized,
                        folders = folders.distinctBy { it.path },
                        files = fileRows.distinctBy { it.id },
                        hasServerDirs = root.has("dirs"),
                        page = root.optInt("page", page),
                        hasMore = root.optBoolean("hasMore", false),
                        total = root.optInt("total", fileRows.size),
                        indexVersion = root.optInt("indexVersion", 0),
                    )
                )
            } else {
                val code = response.code()
                val errorBody = response.errorBody()?.string().orEmpty()
                Log.w("MediaRepository", "fetchDirectoryPage HTTP $code: $errorBody")
                when {
                    code == 401 || errorBody.contains("") -> Result.failure(Exception("请先在个人中心登录账号"))
                    code == 503 && isIndexUpdatingBody(errorBody) -> Result.failure(indexUpdatingException(errorBody))
                    else -> Result.failure(Exception("${code})"))
                }
            }
        } catch (e: Throwable) {
            Log.e("MediaRepository", "fetchDirectoryPage error: ${e.message}", e)
            Result.failure(e)
        }
    }

    /**
     * Requests page 1 with size 0 and keeps only the files; folders and paging fields are dropped,
     * and a failure passes through unchanged.
     */
    suspend fun fetchFullDirectory(path: String, targetType: MediaType): Result<List<MediaFileItem>> {
        return fetchDirectoryPage(path, targetType, page = 1, size = 0).map { it.files }
    }

    /**
     * Turns one paged-listing row into a file, or returns null when it must be skipped.
     */
    private fun parseServerItem(
        item: JSONObject,
        currentPath: String,
        targetType: MediaType
    ): MediaFileItem? {
        val id = item.optString("", "").ifEmpty { item.optString("", "") }
        val name = sanitizeMediaText(item.optString("name"))
        // Rows without an id or a usable name are dropped.
        if (id.isBlank() || name.isBlank()) return null
        // The server's type string and the file name are both handed to isMatchingMediaType, so
        // rows of other media types are filtered out here.
        if (!isMatchingMediaType(name, item.optString("type", ""), targetType)) return null
        val itemPath = sanitizeMediaText(item.optString("path")).trim('/')
        val size = item.optLong("size", 0L)

        // The server path wins; otherwise the path is built from the listed directory, e.g.
        // "Movies" + "a.mkv" becomes "Movies/a.mkv".
        val fullPath = itemPath.ifEmpty {
            if (currentPath.isEmpty()) name else "$currentPath/$name"
        }

        return MediaFileItem(
            id = id,
            name = name,
            path = fullPath,
            type = targetType.apiType,
            sizeBytes = size,
            formattedSize = formatFileSize(size)
        )
    }

    /**
     * Cuts one directory out of a flat list of files by looking at each file's path relative to
     * currentPath. Take cleanPath "a" and the files "a/x.mp4", "a/b/y.mp4" and "c/z.mp4". Then x
     * is a direct file, "b" becomes the folder "a/b", and z is skipped. The returned files are x
     * followed by y, because nested files are included after the direct ones.
     */
    fun filterDirectoryFromFiles(currentPath: String, allMatchingFiles: List<MediaFileItem>): MediaDirectoryRawContent {
        val cleanPath = currentPath.trim().trim('/')
        // A set of first path segments already seen; add returns false for a repeat, so each
        // folder is emitted once.
        val foldersMap = mutableSetOf<String>()
        val resultFiles = mutableListOf<MediaFileItem>()
        val folders = mutableListOf<FolderItem>()

        for (file in allMatchingFiles) {
            var filePath = file.path.trim('/')
            
            if (cleanPath.isNotEmpty()) {
                // The trailing slash in the prefix stops "ab/x" from matching cleanPath "a". A
                // file whose path equals cleanPath exactly is skipped.
                if (!filePath.startsWith("$cleanPath/")) {
                    continue
                }
                filePath = filePath.removePrefix("$cleanPath/").trimStart('/')
            }

            // Any remaining slash means the file sits in a subfolder, so only that subfolder's
            // first segment is recorded.
            if (filePath.contains('/')) {
                val firstSegment = filePath.substringBefore('/').trim()
                if (firstSegment.isNotEmpty() && foldersMap.add(firstSegment)) {
                    val fullPath = if (cleanPath.isEmpty()) {
                        firstSegment
                    } else {
                        "$cleanPath/$firstSegment"
                    }
                    folders.add(FolderItem(name = firstSegment, path = fullPath, count = null))
                }
            } else {
                resultFiles.add(file)
            }
        }

        // At the root every file matches; otherwise it is every file anywhere below cleanPath.
        val allFilesInDir = allMatchingFiles.filter {
            val p = it.path.trim('/')
            cleanPath.isEmpty() || p.startsWith("$cleanPath/")
        }

        // Direct files first, followed by every file below the current path
        val combinedFiles = (resultFiles + allFilesInDir).distinctBy { it.id }

        // Positional order: path, folders, then files.
        return MediaDirectoryRawContent(
            cleanPath,
            folders.distinctBy { it.path },
            combinedFiles.distinctBy { it.id }
        )
    }

    /**
     * Fetches the full tree and then slices it locally; a fetch failure passes through map
     * untouched.
     */
    suspend fun fetchDirectory(path: String, targetType: MediaType): Result<MediaDirectoryRawContent> = withContext(Dispatchers.IO) {
        fetchAllMediaFiles(targetType).map { allFiles ->
            filterDirectoryFromFiles(path, allFiles)
        }
    }

    /**
     * Loads the full list filtered by the raw type string, slices out the directory, and pages the
     * files in memory. Unlike fetchAllMediaFiles, there is no code/error check and no blank-body
     * shortcut, so an empty body fails while parsing.
     */
    suspend fun fetchMediaDirectory(path: String, type: String, page: Int = 1, size: Int = 20): Result<MediaDirectoryContent> = withContext(Dispatchers.IO) {
        runCatching {
            var allFiles: List<MediaFileItem>? = null
            // Unlike fetchAllMediaFiles, this request passes the caller's type string to the
            // server.
            val response = apiClient.apiService.getMediaList("", type = type)
            if (response.isSuccessful && response.body() != null) {
                val jsonStr = response.body()!!.string()
                val trimmed = jsonStr.trim()
                val filesList = mutableListOf<MediaFileItem>()
                val foldersList = mutableListOf<FolderItem>()
                if (trimmed.startsWith("[")) {
                    val jsonArray = JSONArray(trimmed)
                    // MediaType.fromApiType turns the type string into the filter used when
                    // parsing.
                    parseItemsArray(jsonArray, "", MediaType.fromApiType(type), foldersList, filesList)
                } else {
                    val jsonObj = JSONObject(trimmed)
                    if (jsonObj.has("data") && !jsonObj.isNull("data")) {
                        val dataObj = jsonObj.get("data")
                        when (dataObj) {
                            is JSONArray -> parseItemsArray(dataObj, "", MediaType.fromApiType(type), foldersList, filesList)
                            is JSONObject -> parseItemsObject(dataObj, "", MediaType.fromApiType(type), foldersList, filesList)
                        }
                    } else {
                        parseItemsObject(jsonObj, "", MediaType.fromApiType(type), foldersList, filesList)
                    }
                }
                allFiles = filesList.distinctBy { it.id }
            } else {
                // Non-success responses fail with the HTTP status in the message, and no error
                // body is read.
                return@withContext Result.failure(Exception("加载媒体列表失败 (HTTP ${response.code()})"))
            }

            val allMatchingFiles = allFiles ?: emptyList()
            
            // 过滤出当前路径下的子文件夹和文件
            val rawContent = filterDirectoryFromFiles(path, allMatchingFiles)

            val fileCount = rawContent.allFiles.size
            val subFolderCount = rawContent.folders.size
            // Page 0 or below becomes page 1, and size 0 or below becomes 20, so startIndex is
            // never negative.
            val safePage = if (page <= 0) 1 else page
            val safeSize = if (size <= 0) 20 else size
            val startIndex = (safePage - 1) * safeSize

            // 本地分页
            val paginatedFiles = if (startIndex < fileCount) {
                // Page 3 of size 20 over 45 files gives startIndex 40 and endIndex 45, i.e. five
                // files.
                val endIndex = minOf(startIndex + safeSize, fileCount)
                rawContent.allFiles.subList(startIndex, endIndex)
            } else {
                emptyList()
            }
            // In that example 60 < 45 is false, so there is no next page.
            val hasNextPage = startIndex + safeSize < fileCount

            // The folders are not paged; every page carries all subfolders.
            return@runCatching MediaDirectoryContent(
                currentPath = path,
                folders = rawContent.folders,
                files = paginatedFiles,
                hasMore = hasNextPage
            )
        }
    }

    // 获取当前路径下的所有文件夹
    suspend fun fetchFolderList(path: String, targetType: MediaType): Result<List<FolderItem>> = withContext(Dispatchers.IO) {
        // Downloads the whole tree just to return the subfolders of one path.
        fetchDirectory(path, targetType).map { it.folders }
    }

    // 获取当前路径下指定页数的文件列表
    suspend fun fetchFileList(path: String, targetType: MediaType, page: Int = 1, size: Int = 20): Result<MediaFilesPage> = withContext(Dispatchers.IO) {
        fetchDirectory(path, targetType).map { content ->
            val startIndex = (page - 1) * size
            val endIndex = minOf(startIndex + size, content.allFiles.size)
            val paginatedFiles = if (startIndex < content.allFiles.size) {
                content.allFiles.subList(startIndex, endIndex)
            } else {
                emptyList()
            }
            // There, 40 < 50 gives true; on the last partial page endIndex equals the size and
            // gives false.
            val hasNextPage = endIndex < content.allFiles.size
            MediaFilesPage(paginatedFiles, hasNextPage)
        }
    }

    // 搜索媒体文件
    suspend fun searchMedia(keyword: String, page: Int = 1, pageSize: Int = 20, mediaType: MediaType? = null): Result<MediaSearchPage> = withContext(Dispatchers.IO) {
        // A blank keyword returns an empty page without any request.
        val q = keyword.trim()
        if (q.isEmpty()) return@withContext Result.success(MediaSearchPage(emptyList(), false))
        try {
            val response = apiClient.apiService.searchMedia(
                keyword = q,
                page = page,
                size = pageSize,
                type = mediaType?.serverType,
            )
            if (response.isSuccessful && response.body() != null) {
                val raw = response.body()!!.string().trim()
                if (raw.isEmpty()) {
                    return@withContext Result.success(MediaSearchPage(emptyList(), hasMore = false))
                }
                val rows = mutableListOf<MediaFileItem>()
                // -1 marks a count the server did not send, which lets the hasMore fallbacks below
                // tell it apart from zero.
                var serverTotal = -1
                var serverTotalPages = -1

                // Appends every object entry that parses, and skips non-objects and rejected rows.
                fun collectFromArray(arr: JSONArray) {
                    for (i in 0 until arr.length()) {
                        arr.optJSONObject(i)?.let { item ->
                            parseSearchItem(item, mediaType)?.let { rows.add(it) }
                        }
                    }
                }

                when {
                    // A bare array carries no totals, so hasMore falls back to the page-size rule.
                    raw.startsWith("[") -> collectFromArray(JSONArray(raw))
                    else -> {
                        val root = JSONObject(raw)
                        serverTotal = root.optInt("total", -1)
                        // camelCase totalPages is preferred, with snake_case as the fallback.
                        serverTotalPages = root.optInt("totalPages", root.optInt("total_pages", -1))
                        val dataVal = root.opt("data")
                        when {
                            dataVal is JSONArray -> collectFromArray(dataVal)
                            dataVal is JSONObject -> {
                                // Counts nested in data are used only when the top level had none.
                                if (serverTotal < 0) serverTotal = dataVal.optInt("total", -1)
                                if (serverTotalPages < 0) {
                                    serverTotalPages = dataVal.optInt("totalPages", dataVal.optInt("total_pages", -1))
                                }
                                // The first key holding an array wins, in this order. With none,
                                // data itself is treated as one result row.
                                val nested = listOf("items", "list", "files", "media", "results", "data")
                                    .firstNotNullOfOrNull { key -> dataVal.optJSONArray(key) }
                                if (nested != null) {
                                    collectFromArray(nested)
                                } else {
                                    parseSearchItem(dataVal, mediaType)?.let { rows.add(it) }
                                }
                            }
                            else -> {
                                // With no usable data field, lists at top level are tried; finding
                                // none leaves the page empty.
                                val arr = listOf("items", "list", "files", "media", "results")
                                    .firstNotNullOfOrNull { key -> root.optJSONArray(key) }
                                if (arr != null) collectFromArray(arr)
                            }
                        }
                    }
                }

                val distinct = rows.distinctBy { it.id }
                // The first known signal wins. totalPages 3 on page 2 gives true. total 45 with
                // pageSize 20 on page 2 gives 40 < 45, also true. With neither, a full page is
                // taken to mean more, though dedup can shrink a full page below pageSize.
                val hasMore = when {
                    serverTotalPages > 0 -> page < serverTotalPages
                    serverTotal >= 0 -> page * pageSize < serverTotal
                    else -> distinct.size >= pageSize
                }
                Log.d("MediaRepository", "searchMedia kw=$q type=${mediaType?.apiType ?: "all"} page=$page size=$pageSize${distinct.size} 条, hasMore=$hasMore")
                Result.success(MediaSearchPage(files = distinct, hasMore = hasMore))
            } else {
                val code = response.code()
                val errorBody = response.errorBody()?.string().orEmpty()
                Log.w("MediaRepository", "searchMedia HTTP $code")
                when {
                    // Only 401 maps to the login prompt here; the error body is read solely for
                    // the index-updating check.
                    code == 401 -> Result.failure(Exception("请先在个人中心登录账号"))
                    // A 503 whose body isIndexUpdatingBody recognises becomes the exception built
                    // by indexUpdatingException.
                    code == 503 && isIndexUpdatingBody(errorBody) -> Result.failure(indexUpdatingException(errorBody))
                    else -> Result.failure(Exception("${code})"))
                }
            }
        } catch (e: Throwable) {
            // Network and JSON errors are logged and returned as a failed Result, not thrown.
            Log.e("MediaRepository", "searchMedia error: ${e.message}", e)
            Result.failure(e)
        }
    }

    /**
     * Turns one search hit into a file, or returns null when it has no id or name or fails the
     * type filter.
     */
    private fun parseSearchItem(item: JSONObject, typeFilter: MediaType?): MediaFileItem? {
        val id = item.optString("").ifEmpty { item.optString("", "") }.ifEmpty { item.optString("", "") }
        // The title is used when name is empty.
        val pathName = sanitizeMediaText(item.optString("name").ifEmpty { item.optString("title") })
        if (id.isBlank() || pathName.isBlank()) return null
        // "Clip.MP4" gives "mp4"; a name with no dot gives an empty extension.
        val extension = pathName.substringAfterLast('.', "").lowercase()
        // An explicit type field is used first, and the extension is used only when type is
        // missing.
        val resolvedType = item.optString("type", "").ifEmpty { extension }
        val type = if (typeFilter == null) {
            // With no filter, the type is whatever MediaType.fromApiType makes of the type string
            // or extension.
            MediaType.fromApiType(resolvedType)
        } else if (isMatchingMediaType(pathName, resolvedType, typeFilter)) {
            typeFilter
        } else return null
        val size = item.optLong("size", 0L)
        return MediaFileItem(
            id = id,
            name = pathName,
            path = sanitizeMediaText(item.optString("path", "")).trim('/'),
            type = type.apiType,
            sizeBytes = size,
            formattedSize = formatFileSize(size)
        )
    }

    /**
     * Feeds each object element to parseSingleItem and skips elements that are not objects.
     */
    private fun parseItemsArray(
        arr: JSONArray,
        currentPath: String,
        targetType: MediaType,
        outFolders: MutableList<FolderItem>,
        outFiles: MutableList<MediaFileItem>
    ) {
        for (i in 0 until arr.length()) {
            val item = arr.optJSONObject(i) ?: continue
            parseSingleItem(item, currentPath, targetType, outFolders, outFiles)
        }
    }

    /**
     * Looks for a list under the keys in order, and parses only the first key whose value is an
     * array. A key holding an object is passed over, and nested objects are not searched.
     */
    private fun parseItemsObject(
        obj: JSONObject,
        currentPath: String,
        targetType: MediaType,
        outFolders: MutableList<FolderItem>,
        outFiles: MutableList<MediaFileItem>
    ) {
        val keys = listOf("list", "items", "files", "media", "data")
        for (k in keys) {
            if (obj.has(k) && !obj.isNull(k)) {
                val arr = obj.optJSONArray(k)
                if (arr != null) {
                    parseItemsArray(arr, currentPath, targetType, outFolders, outFiles)
                    // Returning here means a separate folders array is read only when no list key
                    // held an array.
                    return
                }
            }
        }
        // If "folders" is separate
        if (obj.has("folders") && !obj.isNull("folders")) {
            val arrF = obj.optJSONArray("folders")
            if (arrF != null) {
                for (i in 0 until arrF.length()) {
                    val item = arrF.optJSONObject(i) ?: continue
                    parseSingleItem(item, currentPath, targetType, outFolders, outFiles)
                }
            }
        }
    }

    /**
     * Sorts one entry into outFolders or outFiles, and drops entries that have no name.
     */
    private fun parseSingleItem(
        item: JSONObject,
        currentPath: String,
        targetType: MediaType,
        outFolders: MutableList<FolderItem>,
        outFiles: MutableList<MediaFileItem>
    ) {
        val type = item.optString("type", "").lowercase().trim()
        // Either the is_dir flag or a type of folder, directory or dir marks an entry as a
        // directory.
        val isDir = item.optBoolean("is_dir", false) || type == "folder" || type == "directory" || type == "dir"
        val name = sanitizeMediaText(item.optString("name").ifEmpty { item.optString("title", "") })
        if (name.isBlank()) return
        val path = sanitizeMediaText(item.optString("path", "")).trim('/')

        if (isDir || type == "folder") {
            // Directory entries whose name carries a known file extension are skipped
            val ext = name.substringAfterLast('.', "").lowercase()
            val isFile = ext in listOf("", "mkv", "avi", "", "", "", "jpg", "jpeg", "png", "gif", "txt", "", "epub")
            if (!isFile) {
                // The server path is used first; otherwise the folder path is built from
                // currentPath and the name.
                val folderPath = path.ifEmpty {
                    if (currentPath.isEmpty()) name else "$currentPath/$name"
                }
                // Unlike fetchDirectoryPage, a count of 0 is kept here; only missing or negative
                // counts become null.
                val contentCount = item.optInt("count", -1).takeIf { it >= 0 }
                outFolders.add(FolderItem(name = name, path = folderPath, count = contentCount))
            }
            return
        }

        val id = item.optString("", "").ifEmpty { item.optString("", "") }
        // File entries need an id, and their lowercased type must pass isMatchingMediaType against
        // the requested type.
        if (id.isBlank() || !isMatchingMediaType(name, type, targetType)) return

        val size = item.optLong("size", 0L)
        val finalPath = path.ifEmpty {
            if (currentPath.isEmpty()) name else "$currentPath/$name"
        }

        outFiles.add(MediaFileItem(
            id = id,
            name = name,
            path = finalPath,
            type = targetType.apiType,
            sizeBytes = size,
            formattedSize = formatFileSize(size)
        ))
    }

    /**
     * Builds the stream URL from the saved base URL by removing trailing slashes so exactly one
     * slash precedes "api". The id is inserted as given, with no URL encoding.
     */
    fun buildStreamUrl(mediaId: String): String {
        val baseUrl = prefManager.getBaseUrl().trimEnd('/')
        return "$baseUrl/api/media/stream/$mediaId"
    }

    /**
     * Alias that returns exactly what buildStreamUrl returns.
     */
    fun streamUrl(mediaId: String): String = buildStreamUrl(mediaId)

    /**
     * Downloads a media item through its stream URL and decodes it as text. It bypasses
     * apiService, so the bearer header is added by hand whenever a token is stored.
     */
    suspend fun fetchTextContent(mediaId: String): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            val url = buildStreamUrl(mediaId)
            val requestBuilder = Request.Builder().url(url)
            val token = prefManager.getAccessToken()
            if (!token.isNullOrBlank()) {
                requestBuilder.addHeader("Authorization", "Bearer $token")
            }
            val request = requestBuilder.build()
            // execute blocks, which is acceptable only because this runs on Dispatchers.IO.
            val response = apiClient.mediaOkHttpClient.newCall(request).execute()
            if (!response.isSuccessful) {
                // The unread body is closed before returning; response.code stays readable after
                // close.
                response.close()
                return@withContext Result.failure(Exception("加载文本失败 (HTTP ${response.code})"))
            }
            // A missing body gives an empty string. bytes() reads the body fully and closes it.
            val bytes = response.body?.bytes() ?: return@runCatching ""
            try {
                // The strict decoder throws on malformed input rather than substituting
                // characters, so invalid UTF-8 falls through to the fallbacks.
                Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString()
            } catch (t: Throwable) {
                try {
                    String(bytes, Charset.forName(""))
                } catch (t2: Throwable) {
                    // The last resort never throws; invalid sequences become replacement
                    // characters.
                    String(bytes, Charsets.UTF_8)
                }
            }
        }.onFailure { t ->
            Log.e(TAG, "fetchTextContent failed for $mediaId: ${t.message}", t)
        }
    }

}
