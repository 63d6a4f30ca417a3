package com.example.data

import android.util.Log

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

suspend fun MediaRepository.searchMedia(
    keyword: String,
    page: Int,
    size: Int,
    type: MediaType?,
): Result<MediaSearchPage> = withContext(Dispatchers.IO) {
    val q = keyword.trim()
    if (q.isEmpty()) return@withContext Result.success(MediaSearchPage(emptyList(), false))
    try {
        val response = apiClient.apiService.searchMedia(
            keyword = q,
            page = page,
            size = size,
            type = type?.serverType,
        )
        if (response.isSuccessful && response.body() != null) {
            val raw = response.body()!!.string().trim()
            if (raw.isEmpty()) {
                return@withContext Result.success(MediaSearchPage(emptyList(), hasMore = false))
            }
            val rows = mutableListOf<MediaFileItem>()
            var serverTotal = -1
            var serverTotalPages = -1

            fun collectFromArray(arr: JSONArray) {
                for (i in 0 until arr.length()) {
                    arr.optJSONObject(i)?.let { item ->
                        parseSearchItem(item, type)?.let { rows.add(it) }
                    }
                }
            }

            when {
                raw.startsWith("[") -> collectFromArray(JSONArray(raw))
                else -> {
                    val root = JSONObject(raw)
                    serverTotal = root.optInt("total", -1)
                    serverTotalPages = root.optInt("totalPages", root.optInt("total_pages", -1))
                    val dataVal = root.opt("data")
                    when {
                        dataVal is JSONArray -> collectFromArray(dataVal)
                        dataVal is JSONObject -> {
                            if (serverTotal < 0) serverTotal = dataVal.optInt("total", -1)
                            if (serverTotalPages < 0) {
                                serverTotalPages = dataVal.optInt("totalPages", dataVal.optInt("total_pages", -1))
                            }
                            val nested = listOf("items", "list", "files", "media", "results", "data")
                                .firstNotNullOfOrNull { key -> dataVal.optJSONArray(key) }
                            if (nested != null) {
                                collectFromArray(nested)
                            } else {
                                parseSearchItem(dataVal, type)?.let { rows.add(it) }
                            }
                        }
                        else -> {
                            val arr = listOf("items", "list", "files", "media", "results")
                                .firstNotNullOfOrNull { key -> root.optJSONArray(key) }
                            if (arr != null) collectFromArray(arr)
                        }
                    }
                }
            }

            val distinct = rows.distinctBy { it.id }
            val hasMore = when {
                serverTotalPages > 0 -> page < serverTotalPages
                serverTotal >= 0 -> page * size < serverTotal
                else -> distinct.size >= size
            }
            Log.d("MediaRepository", "searchMedia kw=$q type=${type?.apiType ?: "all"} page=$page size=$size${distinct.size} 条, hasMore=$hasMore")
            Result.success(MediaSearchPage(files = distinct, hasMore = hasMore))
        } else {
            val code = response.code()
            val errorBody = response.errorBody()?.string().orEmpty()
            Log.w("MediaRepository", "searchMedia HTTP $code")
            when {
                code == 401 -> Result.failure(Exception("请先在个人中心登录账号"))
                code == 503 && isIndexUpdatingBody(errorBody) -> Result.failure(indexUpdatingException(errorBody))
                else -> Result.failure(Exception("${code})"))
            }
        }
    } catch (e: Throwable) {
        Log.e("MediaRepository", "searchMedia error: ${e.message}", e)
        Result.failure(e)
    }
}
