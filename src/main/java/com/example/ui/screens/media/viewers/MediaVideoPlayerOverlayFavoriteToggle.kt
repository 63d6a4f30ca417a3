package com.example.ui.screens.media.viewers

import android.content.Context
import android.widget.Toast
import com.example.data.FavoriteRepository
import com.example.data.MediaFileItem

private suspend fun toggleFavoriteAndNotify(
    repository: FavoriteRepository,
    item: MediaFileItem,
    context: Context
) {
    // The success Boolean picks which message to show. A failure with a null message falls back to
    // the default text.
    repository.toggleFavorite(item.id)
        .onSuccess {
            val text = if (it) "已收藏" else "已取消收藏"
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
        }
        .onFailure {
            Toast.makeText(context, "操作失败：${it.message ?: "网络异常"}", Toast.LENGTH_SHORT).show()
        }
}
