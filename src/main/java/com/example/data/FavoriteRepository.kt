/*
 * Keeps a process-wide cache of favorited media IDs in step with a remote favorites service, and
 * turns the service's loosely shaped JSON into IDs or MediaFileItem objects. Every network method
 * runs on Dispatchers.IO and wraps its outcome in a Result instead of throwing. Each one changes
 * the cache only after the server call succeeds, and takes the mutex for each write.
 * fetchFavorites replaces the cache, fetchFavoriteItems merges into it, and the add, remove and
 * clear methods patch it, while isFavorite and toggleFavorite read it without locking. Both parse
 * paths share the same search for the array inside the response body, then hand each element to an
 * extractor.
 */
package com.example.data

import android.content.Context
import android.util.Log
import com.example.data.remote.ApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * 收藏数据仓库
 * - 通过 ApiClient 的收藏接口读写远程收藏
 * - 本地维护一份收藏 ID 集合缓存，供判断是否已收藏
 */
class FavoriteRepository private constructor(private val context: Context) {

    private val TAG = "FavoriteRepository"

    /**
     * Every remote call here goes through ApiClient's shared instance, built from the context this
     * repository holds, which getInstance makes the application context.
     */
    private val apiClient = ApiClient.getInstance(context)
    /**
     * Serializes writes to _favoriteIds so that a read-modify-write such as value + mediaId is not
     * interleaved with another coroutine's write; readers do not take it.
     */
    private val mutex = Mutex()

    // 本地收藏缓存（媒体 ID 集合）
    private val _favoriteIds = MutableStateFlow<Set<String>>(emptySet())
    /**
     * Read-only view of the cache for collectors; each write assigns a new set, and StateFlow
     * skips emitting when the new set equals the old one.
     */
    val favoriteIds: StateFlow<Set<String>> = _favoriteIds.asStateFlow()

    companion object {
        // Volatile makes a published INSTANCE visible to other threads, so the unsynchronized
        // first check in getInstance can return it without locking.
        @Volatile
        private var INSTANCE: FavoriteRepository? = null

        fun getInstance(context: Context): FavoriteRepository {
            return INSTANCE ?: synchronized(this) {
                // The second null check inside synchronized stops two threads that both missed the
                // first check from building two repositories; applicationContext is stored so the
                // singleton does not keep an Activity alive.
                INSTANCE ?: FavoriteRepository(context.applicationContext).also { INSTANCE = it }
            }
        }
    }

    /**
     * 判断某媒体是否已收藏
     */
    fun isFavorite(mediaId: String): Boolean = _favoriteIds.value.contains(mediaId)

    /**
     * 从远程同步全量收藏 ID 到本地
     */
    suspend fun fetchFavorites(): Result<Set<String>> = withContext(Dispatchers.IO) {
        try {
            val response = apiClient.apiService.getFavorites()
            // A successful status with no body counts as failure here, because the parse below
            // needs text; the error message has the form "HTTP 500 <error body>", with an empty
            // tail when there is no error body.
            if (!response.isSuccessful || response.body() == null) {
                val code = response.code()
                val err = response.errorBody()?.string() ?: ""
                Log.w(TAG, "fetchFavorites failed HTTP $code: $err")
                return@withContext Result.failure(Exception("HTTP $code $err"))
            }

            // body() was checked non-null above; string() reads the whole body once, so the text
            // is kept in json rather than read again.
            val json = response.body()!!.string()
            Log.d(TAG, "fetchFavorites response length: ${json.length}")

            // 解析响应：兼容多种格式
            val ids = parseFavoriteIds(json)
            // Replaces the cache outright, so an ID dropped on the server disappears locally; if
            // the body could not be parsed, ids is empty and the cache is cleared while the call
            // still reports success.
            mutex.withLock { _favoriteIds.value = ids }
            Result.success(ids)
        } catch (e: Throwable) {
            Log.e(TAG, "fetchFavorites exception: ${e.message}", e)
            Result.failure(e)
        }
    }

    /**
     * 拉取完整收藏详情，并把其中的 ID 并入本地缓存
     */
    suspend fun fetchFavoriteItems(): Result<List<MediaFileItem>> = withContext(Dispatchers.IO) {
        try {
            // Same endpoint as fetchFavorites, but the body is parsed into full items instead of
            // bare IDs.
            val response = apiClient.apiService.getFavorites()
            if (!response.isSuccessful || response.body() == null) {
                val code = response.code()
                val err = response.errorBody()?.string() ?: ""
                Log.w(TAG, "fetchFavoriteItems failed HTTP $code: $err")
                return@withContext Result.failure(Exception("HTTP $code $err"))
            }

            val json = response.body()!!.string()
            Log.d(TAG, "fetchFavoriteItems response length: ${json.length}")

            val items = parseFavoriteMediaItems(json)
            val ids = items.map { it.id }.toSet()
            // Merges rather than replaces: with cache {"1","2"} and response IDs {"2","3"} the
            // cache becomes {"1","2","3"}, so entries removed on the server stay until
            // fetchFavorites runs.
            mutex.withLock { _favoriteIds.value = _favoriteIds.value + ids }
            Result.success(items)
        } catch (e: Throwable) {
            Log.e(TAG, "fetchFavoriteItems exception: ${e.message}", e)
            Result.failure(e)
        }
    }

    /**
     * 收藏一个媒体
     */
    suspend fun addFavorite(mediaId: String): Result<Unit> = withContext(Dispatchers.IO) {
        // A blank ID is rejected before any request and outside the try, so no network call and no
        // cache change happen.
        if (mediaId.isBlank()) return@withContext Result.failure(IllegalArgumentException("mediaId is empty"))
        try {
            // The ID goes through mediaIdToJsonValue before being sent under the key mediaId,
            // while the cache below still stores the original string.
            val body = mapOf("mediaId" to mediaIdToJsonValue(mediaId))
            val response = apiClient.apiService.addFavorite(body)
            // Unlike the fetch methods, an empty successful body is accepted here, since nothing
            // is read from it.
            if (!response.isSuccessful) {
                val code = response.code()
                val err = response.errorBody()?.string() ?: ""
                Log.w(TAG, "addFavorite failed HTTP $code: $err")
                return@withContext Result.failure(Exception("HTTP $code $err"))
            }
            // The local set gains the ID only after the server accepts it; adding an ID that is
            // already present leaves the set equal.
            mutex.withLock { _favoriteIds.value = _favoriteIds.value + mediaId }
            Log.d(TAG, "addFavorite success for $mediaId")
            Result.success(Unit)
        } catch (e: Throwable) {
            Log.e(TAG, "addFavorite exception: ${e.message}", e)
            Result.failure(e)
        }
    }

    /**
     * 取消收藏
     */
    suspend fun removeFavorite(mediaId: String): Result<Unit> = withContext(Dispatchers.IO) {
        if (mediaId.isBlank()) return@withContext Result.failure(IllegalArgumentException("mediaId is empty"))
        try {
            // The raw ID string is passed to the service as is, without the conversion addFavorite
            // applies.
            val response = apiClient.apiService.removeFavorite(mediaId)
            if (!response.isSuccessful) {
                val code = response.code()
                val err = response.errorBody()?.string() ?: ""
                Log.w(TAG, "removeFavorite failed HTTP $code: $err")
                return@withContext Result.failure(Exception("HTTP $code $err"))
            }
            // Removing an ID that is not cached leaves the set unchanged, and the call still
            // succeeds.
            mutex.withLock { _favoriteIds.value = _favoriteIds.value - mediaId }
            Log.d(TAG, "removeFavorite success for $mediaId")
            Result.success(Unit)
        } catch (e: Throwable) {
            Log.e(TAG, "removeFavorite exception: ${e.message}", e)
            Result.failure(e)
        }
    }

    /**
     * 清空全部收藏，成功后清空本地缓存
     */
    suspend fun clearAllFavorites(): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val response = apiClient.apiService.clearAllFavorites()
            if (!response.isSuccessful) {
                val code = response.code()
                val err = response.errorBody()?.string() ?: ""
                Log.w(TAG, "clearAllFavorites failed HTTP $code: $err")
                return@withContext Result.failure(Exception("HTTP $code $err"))
            }
            // The cache is emptied only on success; a failed or thrown call leaves it as it was.
            mutex.withLock { _favoriteIds.value = emptySet() }
            Log.d(TAG, "clearAllFavorites success")
            Result.success(Unit)
        } catch (e: Throwable) {
            Log.e(TAG, "clearAllFavorites exception: ${e.message}", e)
            Result.failure(e)
        }
    }

    /**
     * 切换收藏状态：根据是否已收藏决定添加或取消
     */
    suspend fun toggleFavorite(mediaId: String): Result<Boolean> {
        // 已收藏 -> 取消收藏
        if (isFavorite(mediaId)) {
            // The branch is chosen from the local cache, not the server, so before any fetch every
            // ID looks unfavorited and goes to addFavorite. On success the result is the new
            // state: false after removal, true after adding. A failure keeps the underlying
            // exception when there is one.
            val r = removeFavorite(mediaId)
            return if (r.isSuccess) Result.success(false) else Result.failure(r.exceptionOrNull() ?: Exception("取消收藏失败"))
        }
        // 未收藏 -> 添加收藏
        val r = addFavorite(mediaId)
        return if (r.isSuccess) Result.success(true) else Result.failure(r.exceptionOrNull() ?: Exception("收藏失败"))
    }

    // ========== 响应解析（兼容多种格式） ==========

    private fun parseFavoriteIds(rawJson: String): Set<String> {
        val result = mutableSetOf<String>()
        val text = rawJson.trim()

        // An empty or whitespace-only body yields an empty set. After that, only the first
        // character chooses the shape, and text starting with neither bracket also yields an empty
        // set.
        if (text.isEmpty()) return result

        try {
            if (text.startsWith("[")) {
                // 直接是数组 ["id1","id2",...]
                val arr = JSONArray(text)
                extractIdsFromArray(arr, result)
                return result
            }

            if (text.startsWith("{")) {
                val obj = JSONObject(text)

                // 格式 {data: [...]} / {list: [...]} 等
                val dataArr = when {
                    // The first key, in the order data, list, items, favorites, whose value is an
                    // array wins. {"data":{"list":[...]}} matches none of these because data holds
                    // an object, and is handled by the nested lookup below.
                    obj.has("data") && obj.get("data") is JSONArray -> obj.getJSONArray("data")
                    obj.has("list") && obj.get("list") is JSONArray -> obj.getJSONArray("list")
                    obj.has("items") && obj.get("items") is JSONArray -> obj.getJSONArray("items")
                    obj.has("favorites") && obj.get("favorites") is JSONArray -> obj.getJSONArray("favorites")
                    else -> null
                }

                if (dataArr != null) {
                    extractIdsFromArray(dataArr, result)
                    return result
                }

                // 格式 {data:{list:[...]}} 等嵌套
                val dataObj = obj.optJSONObject("data")
                if (dataObj != null) {
                    val nestedArr = when {
                        dataObj.has("list") && dataObj.get("list") is JSONArray -> dataObj.getJSONArray("list")
                        dataObj.has("items") && dataObj.get("items") is JSONArray -> dataObj.getJSONArray("items")
                        dataObj.has("favorites") && dataObj.get("favorites") is JSONArray -> dataObj.getJSONArray("favorites")
                        else -> null
                    }
                    if (nestedArr != null) {
                        extractIdsFromArray(nestedArr, result)
                        return result
                    }
                }
            }
        } catch (e: Exception) {
            // Malformed JSON lands here; the error is logged and whatever was collected is
            // returned rather than thrown.
            Log.w(TAG, "parseFavoriteIds error: ${e.message}", e)
        }
        return result
    }

    /**
     * 从 JSONArray 提取媒体 ID
     * 元素可能是字符串、数字或带 ID 字段的对象
     */
    private fun extractIdsFromArray(arr: JSONArray, out: MutableSet<String>) {
        // Strings are trimmed and numbers turned to text; other element kinds, such as nested
        // arrays, booleans or null, are skipped.
        for (i in 0 until arr.length()) {
            val item = arr.opt(i)
            when (item) {
                is String -> if (item.isNotBlank()) out.add(item.trim())
                is Number -> out.add(item.toString())
                is JSONObject -> {
                    val id = when {
                        // The first key present wins even when its value is blank:
                        // {"MediaID":"","id":"7"} gives "" and adds nothing, rather than falling
                        // back to "7".
                        item.has("MediaID") -> item.optString("MediaID")
                        item.has("mediaId") -> item.optString("mediaId")
                        item.has("media_id") -> item.optString("media_id")
                        item.has("ID") -> item.optString("ID")
                        item.has("id") -> item.optString("id")
                        item.has("file_id") -> item.optString("file_id")
                        else -> ""
                    }
                    if (id.isNotBlank()) out.add(id.trim())
                }
            }
        }
    }

    /**
     * Finds the array with the same key search as parseFavoriteIds but keeps a list, so duplicate
     * IDs produce duplicate items; blank or malformed text likewise yields an empty result.
     */
    private fun parseFavoriteMediaItems(rawJson: String): List<MediaFileItem> {
        val result = mutableListOf<MediaFileItem>()
        val text = rawJson.trim()

        if (text.isEmpty()) return result

        try {
            if (text.startsWith("[")) {
                extractMediaItemsFromArray(JSONArray(text), result)
                return result
            }

            if (text.startsWith("{")) {
                val obj = JSONObject(text)
                val dataArr = when {
                    obj.has("data") && obj.get("data") is JSONArray -> obj.getJSONArray("data")
                    obj.has("list") && obj.get("list") is JSONArray -> obj.getJSONArray("list")
                    obj.has("items") && obj.get("items") is JSONArray -> obj.getJSONArray("items")
                    obj.has("favorites") && obj.get("favorites") is JSONArray -> obj.getJSONArray("favorites")
                    else -> null
                }
                if (dataArr != null) {
                    extractMediaItemsFromArray(dataArr, result)
                    return result
                }

                val dataObj = obj.optJSONObject("data")
                if (dataObj != null) {
                    val nestedArr = when {
                        dataObj.has("list") && dataObj.get("list") is JSONArray -> dataObj.getJSONArray("list")
                        dataObj.has("items") && dataObj.get("items") is JSONArray -> dataObj.getJSONArray("items")
                        dataObj.has("favorites") && dataObj.get("favorites") is JSONArray -> dataObj.getJSONArray("favorites")
                        else -> null
                    }
                    if (nestedArr != null) {
                        extractMediaItemsFromArray(nestedArr, result)
                        return result
                    }
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "parseFavoriteMediaItems error: ${e.message}", e)
        }
        return result
    }

    private fun extractMediaItemsFromArray(arr: JSONArray, out: MutableList<MediaFileItem>) {
        for (i in 0 until arr.length()) {
            val item = arr.opt(i)
            // Only objects and strings become items; numeric entries, which extractIdsFromArray
            // accepts as IDs, are dropped here.
            when (item) {
                is JSONObject -> {
                    val id = when {
                        item.has("MediaID") -> item.optString("MediaID")
                        item.has("mediaId") -> item.optString("mediaId")
                        item.has("media_id") -> item.optString("media_id")
                        item.has("ID") -> item.optString("ID")
                        item.has("id") -> item.optString("id")
                        item.has("file_id") -> item.optString("file_id")
                        else -> ""
                    }.trim()
                    // Objects without a usable ID are skipped, so they never reach the cache merge
                    // in fetchFavoriteItems.
                    if (id.isBlank()) continue

                    // Fields are looked up first in a nested Media or media object when there is
                    // one, then on the entry itself.
                    val media = item.optJSONObject("Media") ?: item.optJSONObject("media")
                    // Candidates are tried in order and the first non-blank one is passed to
                    // sanitizeMediaText; if that returns empty text, the name becomes the
                    // placeholder 未命名.
                    val name = sanitizeMediaText(
                        firstNonBlank(
                            media?.optString("Name"),
                            media?.optString("name"),
                            media?.optString("FileName"),
                            item.optString("name"),
                            item.optString("title"),
                            item.optString("Name"),
                            item.optString("Title"),
                            item.optString("fileName"),
                            item.optString("file_name"),
                            item.optString("FileName")
                        )
                    ).ifEmpty { "未命名" }
                    val path = firstNonBlank(
                        media?.optString("Path"),
                        media?.optString("path"),
                        item.optString("path"),
                        item.optString("Path"),
                        item.optString("LocalPath")
                    )
                    // Each candidate counts only when non-zero: with media {"Size":0,"size":2048}
                    // the first is skipped and 2048 is used. With no media object, the media
                    // lookups give null and the entry's own fields are tried, ending at 0.
                    val size = (media?.optLong("Size", 0L)?.takeIf { it != 0L }
                        ?: media?.optLong("size", 0L)?.takeIf { it != 0L }
                        ?: item.optLong("size", 0L).takeIf { it != 0L }
                        ?: item.optLong("Size", 0L).takeIf { it != 0L }
                        ?: item.optLong("TotalSize", 0L).takeIf { it != 0L }
                        ?: 0L)
                    // Falls back to the name's extension, then to video: with no type field, the
                    // name clip.MKV gives video through mkv, and the name notes, with no
                    // extension, gives "" and then video.
                    val type = firstNonBlank(
                        media?.optString("Type"),
                        media?.optString("type"),
                        item.optString("type"),
                        item.optString("Type")
                    ).ifBlank { inferMediaTypeFromName(name) }.ifBlank { "video" }
                    // A blank status is stored as null at construction, while a missing path stays
                    // an empty string.
                    val status = firstNonBlank(
                        media?.optString("Status"),
                        media?.optString("status"),
                        item.optString("Status"),
                        item.optString("status")
                    )

                    // formattedSize is computed from the chosen size, including zero, unlike the
                    // string branch below, which leaves it empty.
                    out.add(
                        MediaFileItem(
                            id = id,
                            name = name,
                            path = path,
                            type = type,
                            sizeBytes = size,
                            formattedSize = formatFileSize(size),
                            status = status.ifBlank { null }
                        )
                    )
                }
                is String -> {
                    if (item.isNotBlank()) {
                        // A bare string entry becomes a placeholder item with only its ID set. Its
                        // formattedSize stays empty instead of being formatted from the zero size.
                        out.add(
                            MediaFileItem(
                                id = item.trim(),
                                name = "未命名",
                                path = "",
                                type = "video",
                                sizeBytes = 0L,
                                formattedSize = ""
                            )
                        )
                    }
                }
                else -> {}
            }
        }
    }

    /**
     * Returns the first value, trimmed, that is not null, blank or the text "null", which
     * optString can return for a JSON null: (null, "  ", "null", " a.mp4 ") gives "a.mp4". With no
     * such value it returns "".
     */
    private fun firstNonBlank(vararg values: String?): String {
        values.forEach { value ->
            if (!value.isNullOrBlank() && value != "null") return value.trim()
        }
        return ""
    }

    private fun inferMediaTypeFromName(name: String): String {
        // Only the text after the last dot is compared, lowercased: movie.Final.MP4 gives mp4 and
        // so video, archive.tar.gz gives gz and so "", and a name without a dot gives "" because
        // of the empty default.
        return when (name.substringAfterLast('.', "").trim().lowercase()) {
            "avi", "m4v", "mkv", "mov", "mp4", "rm", "rmvb", "ts", "webm", "wmv", "flv", "3gp" -> "video"
            "gif" -> "gif"
            "bmp", "jpg", "jpeg", "png", "webp", "heic", "heif", "avif", "tif", "tiff" -> "image"
            "epub", "txt", "md", "text", "novel" -> "text"
            else -> ""
        }
    }
}
