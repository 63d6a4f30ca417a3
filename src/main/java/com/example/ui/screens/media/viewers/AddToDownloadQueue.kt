/*
 * Asks the repository to queue the item's download and shows a short toast for the result, one
 * message for newly added, another for already queued.
 */
package com.example.ui.screens.media.viewers

import android.content.Context
import android.widget.Toast

import com.example.data.DownloadRepository
import com.example.data.MediaFileItem

suspend fun addToDownloadQueue(repository: DownloadRepository, item: MediaFileItem, context: Context) {
    // False means the item was already queued, not that the call failed.
    val result = repository.addDownload(item.id)
    result.onSuccess { added ->
        Toast.makeText(
            context,
            if (added) "已加入下载队列" else "已在下载队列中",
            android.widget.Toast.LENGTH_SHORT
        ).show()
    }
    // A failed Result skips onSuccess and lands here, so only one toast appears; an error with a
    // null message falls back to fixed text.
    result.exceptionOrNull()?.let { error ->
        Toast.makeText(
            context,
            "加入下载队列失败：${error.message ?: "网络异常"}",
            android.widget.Toast.LENGTH_SHORT
        ).show()
    }
}
