package com.example.data

import android.content.Context
import android.util.Log
import com.example.data.remote.ApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.Response

class AdminRepository(context: Context) {
    private val apiClient = ApiClient.getInstance(context)

    companion object {
        @Volatile
        private var INSTANCE: AdminRepository? = null

        fun getInstance(context: Context): AdminRepository {
            return INSTANCE ?: synchronized(this) {
                // Holds the application context so the singleton does not keep an Activity alive.
                INSTANCE ?: AdminRepository(context.applicationContext).also { INSTANCE = it }
            }
        }
    }

    private class UserRef(val userId: String, val username: String, val remark: String?)
    private class MediaRef(val mediaId: String, val name: String)

    // Uses the fallback request when the primary body is missing, blank or holds no log entries.
    private suspend fun requestLogArrayBody(
        primaryRequest: suspend () -> Response<ResponseBody>,
        fallbackRequest: (suspend () -> Response<ResponseBody>)? = null
    ): String? {
        var primarySucceeded = false
        var primaryBody: String? = null
        try {
            val response = primaryRequest()
            primarySucceeded = response.isSuccessful
            primaryBody = readBodyIfOk(response)
        } catch (e: Exception) {
            Log.w("AdminRepository", "primary log request error: ${e.message}")
        }

        /**
         * A body that is not an array is scanned for entries under the listed keys, so a wrapped
         * empty list also triggers the fallback.
         */
        val shouldTryFallback = primaryBody.isNullOrBlank() || isEmptyLogArrayBody(primaryBody)
        if (!shouldTryFallback || fallbackRequest == null) {
            // A null result means the primary request failed. A primary that succeeded but
            // returned no usable body yields "", which callers read as an empty list.
            return if (primarySucceeded) (primaryBody ?: "") else null
        }

        var fallbackBody: String? = null
        try {
            val fallbackResponse = fallbackRequest()
            fallbackBody = readBodyIfOk(fallbackResponse)
        } catch (e: Exception) {
            Log.w("AdminRepository", "fallback log request error: ${e.message}")
        }

        /**
         * The fallback wins only when it actually holds entries. Otherwise the primary outcome
         * stands, even if the fallback request succeeded.
         */
        if (!fallbackBody.isNullOrBlank() && !isEmptyLogArrayBody(fallbackBody)) {
            return fallbackBody
        }

        return if (primarySucceeded) (primaryBody ?: "") else null
    }

    private fun readBodyIfOk(response: Response<ResponseBody>?): String? {
        if (response == null) return null
        if (!response.isSuccessful) {
            Log.w("AdminRepository", "log request failed: HTTP ${response.code()}")
            return null
        }
        // A successful response with no body returns "" rather than null, so the request still
        // counts as succeeded.
        val body = response.body() ?: return ""
        return try {
            body.string()
        } catch (e: Exception) {
            Log.w("AdminRepository", "read body error: ${e.message}")
            null
        }
    }

    private fun isEmptyLogArrayBody(body: String): Boolean {
        val trimmed = body.trim()
        if (trimmed.isEmpty() || trimmed == "[]") return true
        // Any other array text counts as non-empty, including "[ ]" with inner whitespace.
        if (trimmed.startsWith("[")) return false
        val extracted = extractJsonArray(trimmed, listOf("data", "logs", "history", "records", "list", "items"))
        return extracted.length() == 0
    }

    private fun formatDownloadStatus(raw: String): String {
        val s = raw.trim().lowercase()
        if (s.isEmpty()) return ""
        // Order matters: "download_failed" also contains "down", but it maps to the failure label
        // because that branch is tested first. Unmatched input returns raw untrimmed.
        return when {
            s.contains("fail") || s.contains("error") || s == "失败" -> "失败"
            s.contains("pause") || s.contains("stop") || s == "已暂停" -> "已暂停"
            s.contains("complete") || s.contains("done") || s.contains("finish") || s.contains("success") || s == "已完成" -> "已完成"
            s.contains("down") || s.contains("progress") || s.contains("run") || s == "下载中" -> "下载中"
            else -> raw
        }
    }

    // Tries exact keys, then case- and underscore-insensitive matches, then common nested objects.
    private fun optAnyString(obj: JSONObject, vararg keys: String): String? {
        for (key in keys) {
            if (obj.has(key) && !obj.isNull(key)) {
                scalarToString(obj.opt(key))?.let { return it }
            }
        }
        // This second pass follows the object's own key order and ignores case and underscores, so
        // "User_ID" matches "userId".
        val iterator = obj.keys()
        while (iterator.hasNext()) {
            val actualKey = iterator.next()
            for (key in keys) {
                if (actualKey.equals(key, ignoreCase = true) ||
                    actualKey.replace("_", "").equals(key.replace("_", ""), ignoreCase = true)
                ) {
                    if (!obj.isNull(actualKey)) {
                        scalarToString(obj.opt(actualKey))?.let { return it }
                    }
                }
            }
        }
        // Nested objects are checked with exact keys only.
        for (nestedKey in listOf("profile", "user", "userInfo", "extra", "meta", "data")) {
            val nested = obj.optJSONObject(nestedKey) ?: continue
            for (key in keys) {
                if (nested.has(key) && !nested.isNull(key)) {
                    scalarToString(nested.opt(key))?.let { return it }
                }
            }
        }
        return null
    }

    private fun scalarToString(value: Any?): String? {
        // Objects and arrays are never returned as text. A number becomes its string, e.g. 42 ->
        // "42".
        if (value == null || value == JSONObject.NULL || value is JSONObject || value is JSONArray) return null
        val text = value.toString().trim()
        // The literal strings "null" and "undefined" count as absent.
        if (text.isEmpty() || text == "null" || text == "undefined") return null
        return text
    }

    private fun parseUserRef(itemObj: JSONObject): UserRef {
        val nestedUser = itemObj.optJSONObject("User")
            ?: itemObj.optJSONObject("user")
            ?: itemObj.optJSONObject("user_info")
            ?: itemObj.optJSONObject("userInfo")
        val userId = optAnyString(
            itemObj,
            "user_id", "userId", "uid"
        ) ?: nestedUser?.let { optAnyString(it, "id", "user_id", "userId") } ?: ""
        val username = optAnyString(
            itemObj,
            "username", "user_name", "userName", "account", "nickname"
        ) ?: nestedUser?.let {
            optAnyString(it, "username", "user_name", "userName", "account", "nickname", "name")
        } ?: ""
        // The nested user is searched first and also accepts "alias" and "note". The top-level
        // fallback does not.
        val remark = nestedUser?.let {
            optAnyString(
                it,
                "remark", "remarks", "user_remark", "userRemark", "remark_name", "remarkName", "alias", "note"
            )
        } ?: optAnyString(
            itemObj,
            "remark", "remarks", "user_remark", "userRemark", "remark_name", "remarkName"
        )
        // A missing id or name becomes "", and a blank remark becomes null.
        return UserRef(userId.trim(), username.trim(), remark?.trim()?.takeIf { it.isNotBlank() })
    }

    private fun parseMediaRef(itemObj: JSONObject): MediaRef {
        val nestedMedia = itemObj.optJSONObject("Media")
            ?: itemObj.optJSONObject("media")
            ?: itemObj.optJSONObject("media_info")
            ?: itemObj.optJSONObject("mediaInfo")
        val mediaId = optAnyString(itemObj, "media_id", "mediaId", "file_id", "fileId")
            ?: nestedMedia?.let { optAnyString(it, "id", "media_id", "mediaId") } ?: ""
        // A name found on the nested media object is preferred over the top-level fields.
        val rawName = nestedMedia?.let {
            optAnyString(it, "name", "Path", "path", "file_name", "fileName", "filename", "title")
        }
            ?: optAnyString(
                itemObj,
                "media_name", "mediaName", "video_name", "videoName", "media_path", "mediaPath",
                "file_name", "fileName", "filename", "title", "LocalPath", "path"
            )
        // Keeps only the last path segment, e.g. "/a/b/c.mkv" -> "c.mkv" and "C:\x\y.mp4" ->
        // "y.mp4".
        val mediaName = rawName?.substringAfterLast('/')?.substringAfterLast('\\')?.trim() ?: ""
        return MediaRef(mediaId.trim(), mediaName)
    }

    suspend fun deleteLog(type: String, logId: String): Result<Unit> {
        return withContext(Dispatchers.IO) {
            try {
                val service = apiClient.apiService
                // The single-log delete is tried first. The batch endpoint is called with the same
                // id only when that fails.
                val single = service.deleteAdminLog(logId, type)
                if (single.isSuccessful) return@withContext Result.success(Unit)

                val batch = service.deleteAdminLogs(type, logId)
                if (batch.isSuccessful) return@withContext Result.success(Unit)

                Log.w(
                    "AdminRepository",
                    "deleteLog failed: single=${single.code()}, batch=${batch.code()}"
                )
                // The error reports the batch status code, not the single one.
                Result.failure(Exception("服务端暂未支持删除 (HTTP ${batch.code()})"))
            } catch (e: Exception) {
                Log.e("AdminRepository", "deleteLog error: ${e.message}", e)
                Result.failure(e)
            }
        }
    }

}
