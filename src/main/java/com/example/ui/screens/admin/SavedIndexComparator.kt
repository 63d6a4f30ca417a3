package com.example.ui.screens.admin

/**
 * Ids absent from savedIndex get Int.MAX_VALUE, so they sort after every saved id.
 */
class SavedIndexComparator<T>(
    private val savedIndex: Map<String, Int>,
) : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        val leftIdx = savedIndex[o1 as String] ?: Int.MAX_VALUE
        val rightIdx = savedIndex[o2 as String] ?: Int.MAX_VALUE
        return compareValues(leftIdx, rightIdx)
    }
}
