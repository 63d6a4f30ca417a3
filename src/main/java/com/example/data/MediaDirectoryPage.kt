/*
 * One fetched directory page with page number, total, more-flag and index version.
 */
package com.example.data

data class MediaDirectoryPage(
    val currentPath: String,
    val folders: List<FolderItem>,
    val files: List<MediaFileItem>,
    val hasServerDirs: Boolean,
    val page: Int,
    val hasMore: Boolean,
    val total: Int,
    val indexVersion: Int
)
