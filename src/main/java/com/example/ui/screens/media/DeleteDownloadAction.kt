package com.example.ui.screens.media

import androidx.compose.runtime.MutableState

import com.example.data.DownloadTask

/**
 * Only marks the task as pending deletion; nothing is removed here.
 */
internal class DeleteDownloadAction(
    private val task: DownloadTask,
    private val taskPendingDelete: MutableState<DownloadTask?>
) : () -> Unit {
    override fun invoke() {
        taskPendingDelete.value = task
    }
}
