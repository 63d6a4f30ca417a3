package com.example.data

import android.util.Log

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

private suspend fun MediaRepository.fetchDirectoryPage(
    path: String,
    targetType: MediaType,
    page: Int,
    size: Int,
    sort: String,
): Result<MediaDirectoryPage> = withContext(Dispatchers.IO) {
    val normalized = path.trim()
    val dirParam = normalized.takeIf { it.isNotEmpty() }?.let { "/$it" } ?: ""
    try {
        val response = apiClient.apiService.getMediaList(
            dir = dirParam,
            type = targetType.serverType,
            page = page,
            size = size,
            sort = sort,
            withDirs = 2,
        )
        if (response.isSuccessful && response.body() != null) {
            val raw = response.body()!!.string().trim()
            if (raw.isEmpty()) {
                return@withContext Result.success(
                    MediaDirectoryPage(
                        currentPath = normalized,
                        folders = emptyList(),
                        files = emptyList(),
                        usedServerPagination = true,
                        page = page,
                        hasMore = false,
                        totalFiles = 0,
                        indexVersion = 0,
                    )
                )
            }
            val root = JSONObject(raw)
            val fileRows = mutableListOf<MediaFileItem>()
            val dataField = root.opt("data")
            when (dataField) {
                is JSONArray -> {
                    for (i in 0 until dataField.length()) {
                        parseServerItem(dataField.optJSONObject(i) ?: continue, normalized, targetType)?.let { fileRows.add(it) }
                    }
                }
                is JSONObject -> {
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
                    val name = obj.optString("name").trim()
                    if (name.isNotBlank()) {
                        val folderName = sanitizeMediaText(name).ifBlank { name }
                        val childPath = if (normalized.isEmpty()) name else "$normalized/$name"
                        folders.add(
                            FolderItem(
                                name = folderName,
                                path = childPath,
                                totalFileCount = obj.optInt("fileCount", -1).takeIf { it > 0 },
                            )
                        )
                    }
                }
            }

            Result.success(
                MediaDirectoryPage(
                    currentPath = normalized,
                    folders = folders.distinctBy { it.path },
                    files = fileRows.distinctBy { it.id },
                    usedServerPagination = root.has("dirs"),
                    page = root.optInt("page", page),
                    hasMore = root.optBoolean("hasMore", false),
                    totalFiles = root.optInt("total", fileRows.size),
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
