package com.example.ui.screens.search

/**
 * Binds one keyword so the row's click handler can be remembered per row.
 */
private class SearchHistoryItemClick(private val onItemClick: (String) -> Unit, private val keyword: String) :
    () -> Unit {
    override fun invoke() = onItemClick(keyword)
}
