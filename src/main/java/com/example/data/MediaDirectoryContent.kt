/*
 * Directory listing result: path, subfolders, files, and whether more entries remain.
 */
package com.example.data

data class MediaDirectoryContent(
    val currentPath: String,
    val folders: List<FolderItem>,
    val files: List<MediaFileItem>,
    val hasMore: Boolean
)
