package com.example.ui.screens.media.viewers

class DeleteBookmarkAction(
    private val prefs: android.content.SharedPreferences?,
    private val textItem: com.example.data.MediaFileItem,
    private val context: android.content.Context,
    private val bookmarks: androidx.compose.runtime.MutableState<List<ReaderBookmark>>,
    private val bm: ReaderBookmark,
    private val showBookmarkList: androidx.compose.runtime.MutableState<Boolean>
) : () -> kotlin.Unit {
    override fun invoke() {
        // Removes by identity (!==), so only this exact instance is dropped, even if another
        // bookmark has the same position.
        val updated = readBookmarks(bookmarks).filter { it !== bm }
        setBookmarks(bookmarks, updated)
        // Throws if prefs is null, after the in-memory list has already changed.
        saveBookmarks(prefs!!, textItem.id, updated)
        // Closes the list once no bookmarks remain.
        if (updated.isEmpty()) setShowBookmarkList(showBookmarkList, false)
        android.widget.Toast.makeText(context, "已删除该书签", android.widget.Toast.LENGTH_SHORT).show()
    }
}
