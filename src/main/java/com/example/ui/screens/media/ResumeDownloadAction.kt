package com.example.ui.screens.media

import com.example.data.DownloadTask

/**
 * Resumes by id from the task captured at construction.
 */
internal class ResumeDownloadAction(
    private val viewModel: DownloadsViewModel,
    private val task: DownloadTask
) : () -> Unit {
    override fun invoke() {
        viewModel.resumeDownload(task.id)
    }
}
