package com.example.ui.screens.search

/**
 * Binds one keyword so the delete handler can be remembered per row.
 */
private class SearchHistoryItemDelete(private val onItemDelete: (String) -> Unit, private val keyword: String) :
    () -> Unit {
    override fun invoke() = onItemDelete(keyword)
}
