package com.example.ui.screens.media.viewers

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.example.data.MediaFileItem

/**
 * Renders a single bookmark entry of the bookmark list in the lazy list.
 */
class MediaTextReaderBookmarkItem(
    private val items: List<ReaderBookmark>,
    private val scrollState: ScrollState,
    private val context: Context,
    private val bookmarksState: MutableState<List<ReaderBookmark>>,
    private val prefs: SharedPreferences,
    private val textItem: MediaFileItem,
    private val showBookmarkListState: MutableState<Boolean>,
    private val uiVisibleState: MutableState<Boolean>,
    private val pendingScrollToState: MutableState<Int?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items or this throws, so the lazy list's count must equal
        // items.size.
        val bm = items[index]
        // maxValue is snapshot state, so reading it here recomposes the row when the scroll range
        // changes.
        val contentLength = scrollState.maxValue

        // Keyed on bookmark and context, so the handler is rebuilt only when either changes.
        val onBookmarkClick = remember(bm, context) {
            MediaTextReaderOverlayBookmarkClick(
                bm,
                context,
                showBookmarkListState,
                uiVisibleState,
                pendingScrollToState
            )
        }

        // Keys cover every argument except showBookmarkListState.
        val onDeleteClick = remember(bookmarksState, bm, prefs, textItem, context) {
            MediaTextReaderOverlayBookmarkDelete(
                prefs,
                textItem,
                context,
                bookmarksState,
                bm,
                showBookmarkListState
            )
        }

        BookmarkRow(
            bm = bm,
            contentLength = contentLength,
            onClickAction = onBookmarkClick,
            onDeleteAction = onDeleteClick
        )
    }
}
