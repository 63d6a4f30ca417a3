package com.example.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MediaRepository.fetchMediaDirectory(
    path: String,
    type: String,
    page: Int,
    size: Int,
): Result<MediaDirectoryContent> = withContext(Dispatchers.IO) {
    val normalized = path.trim()
    val targetType = MediaType.fromApiType(type)
    val directoryResult = fetchDirectory(normalized, targetType)
    if (directoryResult.isSuccess) {
        val dir = directoryResult.getOrThrow()
        val startIndex = (page - 1) * size
        val pageFiles = if (startIndex < dir.allFiles.size) {
            dir.allFiles.subList(startIndex, minOf(startIndex + size, dir.allFiles.size))
        } else {
            emptyList()
        }
        val hasMore = startIndex + pageFiles.size < dir.allFiles.size
        Result.success(
            MediaDirectoryContent(
                currentPath = normalized,
                folders = dir.folders,
                files = pageFiles,
                hasMore = hasMore,
            )
        )
    } else {
        Result.failure(directoryResult.exceptionOrNull()!!)
    }
}
