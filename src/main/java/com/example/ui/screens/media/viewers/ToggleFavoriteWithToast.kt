/*
 * Toggles the item's favorite state through the repository and shows a short toast for the new
 * state, or for a failure.
 */
package com.example.ui.screens.media.viewers

import android.content.Context
import android.widget.Toast
import com.example.data.FavoriteRepository
import com.example.data.MediaFileItem

suspend fun toggleFavoriteWithToast(
    repository: FavoriteRepository,
    item: MediaFileItem,
    context: Context
) {
    repository.toggleFavorite(item.id)
        .onSuccess { favorite ->
            Toast.makeText(
                context,
                if (favorite) "已收藏" else "已取消收藏",
                Toast.LENGTH_SHORT
            ).show()
        }
        .onFailure {
            // A generic network text is used when the exception has no message.
            Toast.makeText(context, "操作失败：${it.message ?: "网络异常"}", Toast.LENGTH_SHORT).show()
        }
}
