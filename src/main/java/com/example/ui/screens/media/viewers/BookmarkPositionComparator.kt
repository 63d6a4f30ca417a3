package com.example.ui.screens.media.viewers

/**
 * Sorts by position, ascending. An element that is not a ReaderBookmark throws ClassCastException.
 */
class BookmarkPositionComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return kotlin.comparisons.compareValues((a as ReaderBookmark).position, (b as ReaderBookmark).position)
    }
}
