package com.example.ui.screens.media.viewers

suspend fun addToDownloadQueue(
    repository: com.example.data.DownloadRepository,
    textItem: com.example.data.MediaFileItem,
    context: android.content.Context
) {
    // False means the item was already downloading, not that the call failed. A failure without a
    // message falls back to generic text.
    repository.addDownload(textItem.id)
        .onSuccess { added ->
            android.widget.Toast.makeText(context, if (added) "已加入下载队列" else "已在下载中", android.widget.Toast.LENGTH_SHORT).show()
        }
        .onFailure { error ->
            android.widget.Toast.makeText(context, "加入下载队列失败：${error.message ?: "网络异常"}", android.widget.Toast.LENGTH_SHORT).show()
        }
}
