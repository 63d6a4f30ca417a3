/*
 * Queues the item through the download repository and shows a short toast telling apart a new
 * addition, an item already queued, and a failure.
 */
package com.example.ui.screens.media.viewers

import android.content.Context
import android.widget.Toast
import com.example.data.DownloadRepository
import com.example.data.MediaFileItem

suspend fun queueDownloadWithToast(
    repository: DownloadRepository,
    item: MediaFileItem,
    context: Context
) {
    repository.addDownload(item.id)
        .onSuccess { added ->
            Toast.makeText(
                context,
                if (added) "已加入下载队列" else "已在下载队列中",
                Toast.LENGTH_SHORT
            ).show()
        }
        .onFailure {
            // A generic network text is used when the exception has no message.
            Toast.makeText(context, "加入下载队列失败：${it.message ?: "网络异常"}", Toast.LENGTH_SHORT).show()
        }
}
