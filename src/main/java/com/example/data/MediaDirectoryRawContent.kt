/*
 * Directory listing holding every file at once, without paging state.
 */
package com.example.data

data class MediaDirectoryRawContent(
    val currentPath: String,
    val folders: List<FolderItem>,
    val allFiles: List<MediaFileItem>
)
