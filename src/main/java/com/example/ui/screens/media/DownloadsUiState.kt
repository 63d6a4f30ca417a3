/*
 * Immutable downloads screen state: task list, loading flag, and optional error and action
 * messages.
 */
package com.example.ui.screens.media

import com.example.data.DownloadTask

data class DownloadsUiState(
    val tasks: List<DownloadTask> = emptyList(),
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val actionMessage: String? = null,
)
