package com.example.data

import android.util.Log

/**
 * 分页获取下载日志。
 *
 * size 大于 0 时带分页参数请求，否则一次拉取全部。
 */
suspend fun AdminRepository.fetchDownloadLogsPaged(
    userId: String,
    page: Int,
    size: Int
): Result<AdminLogPage<AdminDownloadLog>> {
    return try {
        // A size of zero or less sends no paging parameters, so the whole list comes back.
        val response = if (size > 0) {
            apiClient.apiService.getAdminDownloadLogs(
                userId,
                page = page,
                size = size
            )
        } else {
            apiClient.apiService.getAdminDownloadLogs(userId)
        }
        if (response.isSuccessful && response.body() != null) {
            val body = response.body()?.string().orEmpty().trim()
            if (body.isBlank()) {
                // A blank body is an empty success, not an error; size echoes the request, so it
                // is 0 when unpaged.
                return Result.success(
                    AdminLogPage(emptyList(), 0, 1, size, 1, false)
                )
            }
            val root = extractJsonArray(body, listOf("data", "logs", "list", "items", "downloads"))
            val list = mutableListOf<AdminDownloadLog>()
            for (i in 0 until root.length()) {
                // Non-object entries are skipped, but i still advances, so a fallback id keeps the
                // raw position, e.g. "dl_log_3".
                val it = root.optJSONObject(i) ?: continue
                val user = parseUserRef(it)
                val media = parseMediaRef(it)
                val id = optAnyString(it, "id", "_id", "download_id", "downloadId") ?: "dl_log_$i"
                // 电影名称从 media 取；无名时尝试从 LocalPath 兜底
                val videoTitle = media.name.ifBlank {
                    // Falls back to the file name after the last '/', e.g. "/a/b/Movie.mkv" gives
                    // "Movie.mkv"; with no path the title is empty.
                    optAnyString(it, "LocalPath", "local_path", "localPath")?.substringAfterLast('/')?.trim().orEmpty()
                }
                val rawStatus = optAnyString(it, "status", "state").orEmpty()
                val status = formatDownloadStatus(rawStatus)
                // Completion time is listed first, ahead of start, update and creation times.
                val timeStr = optAnyString(
                    it,
                    "completed_at", "completedAt",
                    "download_time", "downloadTime",
                    "started_at", "startedAt",
                    "finished_at", "finishedAt",
                    "updated_at", "updatedAt",
                    "created_at", "createdAt",
                    "time", "timestamp"
                )
                val displayTimestamp = AdminFormatUtils.rawDateTime(timeStr) // 下载日志：完成时间 / 初始创建时间 / 下载时间
                list.add(
                    AdminDownloadLog(
                        id,
                        user.username,
                        videoTitle,
                        displayTimestamp,
                        AdminFormatUtils.parseTimestamp(timeStr), // 用于倒序排序
                        status,
                        media.mediaId,
                        user.userId,
                        user.remark
                    )
                )
            }
            if (list.size > 1) {
                // Sorted before buildLogPage so the page is built from newest-first items.
                list.sortWith(AdminDownloadLogTimestampDescending())
            }
            val pageResult = buildLogPage(body, list, page, size)
            Log.d("AdminRepository", "日志分页结果: total=${pageResult.total}, 本页 ${pageResult.items.size} 条, 第 ${pageResult.page}/${pageResult.totalPages} 页, remotePaged=${pageResult.remotePaged}")
            Result.success(pageResult)
        } else {
            val code = response.code()
            Log.w("AdminRepository", "fetchDownloadLogs HTTP $code")
            when (code) {
                // 404 and 501 both read as a feature the server does not have yet.
                501, 404 -> Result.failure(Exception("功能开发中"))
                else -> Result.failure(Exception("加载失败，请重试"))
            }
        }
    } catch (e: Exception) {
        Log.e("AdminRepository", "fetchDownloadLogs error: ${e.message}", e)
        val msg = e.message ?: ""
        when {
            // Gives thrown errors the same 404/501 mapping as the HTTP branch.
            msg.contains("404") || msg.contains("501") || msg == "功能开发中" ->
                Result.failure(Exception("功能开发中"))
            else ->
                Result.failure(Exception("加载失败，请重试"))
        }
    }
}
