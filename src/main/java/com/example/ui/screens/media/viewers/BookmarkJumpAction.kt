package com.example.ui.screens.media.viewers

/**
 * Click handler that closes the bookmark list, shows the reader UI and requests a scroll to the
 * bookmark's position.
 */
class BookmarkJumpAction(
    private val bm: ReaderBookmark,
    private val context: android.content.Context,
    private val showBookmarkList: androidx.compose.runtime.MutableState<Boolean>,
    private val uiVisible: androidx.compose.runtime.MutableState<Boolean>,
    private val pendingScrollTo: androidx.compose.runtime.MutableState<Int>
) : () -> kotlin.Unit {
    override fun invoke() {
        setShowBookmarkList(showBookmarkList, false)
        setUiVisible(uiVisible, true)
        setPendingScrollTo(pendingScrollTo, bm.position)
        android.widget.Toast.makeText(context, "已跳转到书签位置", android.widget.Toast.LENGTH_SHORT).show()
    }
}
