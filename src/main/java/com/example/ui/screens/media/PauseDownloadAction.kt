package com.example.ui.screens.media

import com.example.data.DownloadTask

/**
 * Pauses by id from the task captured at construction.
 */
internal class PauseDownloadAction(
    private val viewModel: DownloadsViewModel,
    private val task: DownloadTask
) : () -> Unit {
    override fun invoke() {
        viewModel.pauseDownload(task.id)
    }
}
