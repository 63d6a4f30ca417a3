/*
 * Toggles the item's favorite state through the repository, then toasts whether it was added or
 * removed, or, on failure, the error message with a fixed fallback text.
 */
package com.example.ui.screens.media.viewers

suspend fun toggleFavorite(
    repository: com.example.data.FavoriteRepository,
    textItem: com.example.data.MediaFileItem,
    context: android.content.Context
) {
    repository.toggleFavorite(textItem.id)
        .onSuccess { added ->
            android.widget.Toast.makeText(context, if (added) "已收藏" else "已取消收藏", android.widget.Toast.LENGTH_SHORT).show()
        }
        .onFailure { error ->
            android.widget.Toast.makeText(context, "操作失败：${error.message ?: "网络异常"}", android.widget.Toast.LENGTH_SHORT).show()
        }
}
