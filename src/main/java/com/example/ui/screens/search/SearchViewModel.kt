/*
 * Drives a media search screen: typing, submitting, choosing filters and paging become calls to
 * MediaRepository, and each reply is merged into one immutable state exposed as a StateFlow.
 * Typing waits DEBOUNCE_MS before searching, while a submit or a history tap searches at once and
 * records the keyword. Each fresh search bumps searchToken and resets currentPage, so late replies
 * from earlier searches or their load-more requests are dropped. Search history is stored in
 * SharedPreferences as a JSON array, read once at construction and rewritten on each change.
 */
package com.example.ui.screens.search

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.MediaRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONArray

class SearchViewModel(application: Application) : AndroidViewModel(application) {
    private val mediaRepository = MediaRepository(application)
    /**
     * Must stay declared above _uiState, because loadHistory reads prefs while _uiState is being
     * initialized.
     */
    private val prefs = application.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private val _uiState = MutableStateFlow(SearchUiState(history = loadHistory()))
    val uiState: StateFlow<SearchUiState> = _uiState.asStateFlow()

    private var debounceJob: Job? = null
    // Bumped on every new search so that responses of older requests are ignored
    private var searchToken = 0
    /**
     * Last page requested for the current search: it is 1 after each fresh search, raised by
     * loadMore, and lowered again if that page fails.
     */
    private var currentPage = 1

    fun onQueryChange(value: String) {
        val previousQuery = _uiState.value.query
        // Changing the text resets the filter to ALL, while sending the same text again keeps the
        // chosen filter.
        _uiState.update {
            it.copy(
                query = value,
                selectedFilter = if (value != previousQuery) SearchFilter.ALL else it.selectedFilter
            )
        }

        // Each keystroke cancels the pending search, so a search runs only once the value has
        // stayed unchanged for DEBOUNCE_MS.
        debounceJob?.cancel()
        if (value.isBlank()) {
            // Bumping the token makes any in-flight search or load-more reply be ignored, so the
            // cleared results are not filled again.
            searchToken++
            _uiState.update {
                it.copy(
                    hasSearched = false,
                    results = emptyList(),
                    isLoading = false,
                    error = null
                )
            }
            return
        }

        debounceJob = viewModelScope.launch {
            delay(DEBOUNCE_MS)
            // Searches started by typing always use ALL and are never added to the history.
            search(keyword = value, filter = SearchFilter.ALL, addToHistory = false)
        }
    }

    fun submit(keyword: String) {
        val trimmed = keyword.trim()
        if (trimmed.isEmpty()) return
        debounceJob?.cancel()
        // Submitting the text already in the box keeps the selected filter, while a different
        // keyword starts from ALL.
        val filter = if (trimmed == _uiState.value.query.trim()) {
            _uiState.value.selectedFilter
        } else {
            SearchFilter.ALL
        }
        _uiState.update { it.copy(query = trimmed, selectedFilter = filter) }
        viewModelScope.launch {
            search(keyword = trimmed, filter = filter, addToHistory = true)
        }
    }

    fun onHistoryClick(keyword: String) = submit(keyword)

    fun onFilterSelect(filter: SearchFilter) {
        val state = _uiState.value
        if (state.selectedFilter == filter) return

        // The filter is stored even when the query is blank, but a search runs only when there is
        // a keyword.
        _uiState.update { it.copy(selectedFilter = filter) }
        val keyword = state.query.trim()
        if (keyword.isEmpty()) return

        debounceJob?.cancel()
        viewModelScope.launch {
            search(keyword = keyword, filter = filter, addToHistory = false)
        }
    }

    fun loadMore() {
        val state = _uiState.value
        if (state.isLoading || state.isLoadingMore || !state.hasMore) return
        val keyword = state.query.trim()
        if (keyword.isEmpty()) return

        val filter = state.selectedFilter
        // Read without bumping the token, so a fresh search started in the meantime makes this
        // page's reply stale.
        val token = searchToken
        // Raised before the request is sent. For example, if page 2 fails, this drops back to 1,
        // so the next loadMore asks for page 2 again.
        currentPage++
        _uiState.update { it.copy(isLoadingMore = true) }
        viewModelScope.launch {
            mediaRepository.searchMedia(
                keyword = keyword,
                page = currentPage,
                pageSize = PAGE_SIZE,
                mediaType = filter.mediaType
            )
                .onSuccess { page ->
                    if (token != searchToken) return@onSuccess
                    // Appended results are deduplicated by id and keep the earlier copy, so items
                    // repeated across pages show only once.
                    _uiState.update {
                        it.copy(
                            results =
                                (it.results + page.files).distinctBy { item -> item.id },
                            isLoadingMore = false,
                            hasMore = page.hasMore,
                            error = null
                        )
                    }
                }
                .onFailure { error ->
                    if (token != searchToken) return@onFailure
                    // Only undone for the current search, since a newer search has already reset
                    // the counter to 1.
                    currentPage--
                    _uiState.update {
                        it.copy(
                            isLoadingMore = false,
                            error = error.message ?: "加载失败，请重试"
                        )
                    }
                }
        }
    }

    fun removeHistory(keyword: String) {
        // Removal matches the keyword exactly, unlike addHistory, which ignores case.
        val newHistory = _uiState.value.history.filter { it != keyword }
        _uiState.update { it.copy(history = newHistory) }
        saveHistory(newHistory)
    }

    fun clearHistory() {
        _uiState.update { it.copy(history = emptyList()) }
        saveHistory(emptyList())
    }

    private suspend fun search(
        keyword: String,
        filter: SearchFilter,
        addToHistory: Boolean
    ) {
        val cleaned = keyword.trim()
        if (cleaned.isEmpty()) return

        // Only this call's reply may update the state; an older search or load-more holding a
        // lower token is discarded.
        val token = ++searchToken
        currentPage = 1
        _uiState.update {
            // isLoadingMore is cleared because the token bump makes any running load-more stale.
            it.copy(isLoading = true, isLoadingMore = false, error = null, selectedFilter = filter)
        }
        // History is written before the request, so the keyword is kept even if the search fails.
        if (addToHistory) addHistory(cleaned)

        mediaRepository.searchMedia(
            keyword = cleaned,
            page = 1,
            pageSize = PAGE_SIZE,
            mediaType = filter.mediaType
        )
            .onSuccess { page ->
                if (token != searchToken) return@onSuccess
                _uiState.update {
                    it.copy(
                        hasSearched = true,
                        results = page.files,
                        isLoading = false,
                        hasMore = page.hasMore,
                        error = null
                    )
                }
            }
            .onFailure { error ->
                if (token != searchToken) return@onFailure
                // A failed first page empties the results and stops paging, and the fallback text
                // is used when the error has no message.
                _uiState.update {
                    it.copy(
                        hasSearched = true,
                        results = emptyList(),
                        isLoading = false,
                        hasMore = false,
                        error = error.message ?: "搜索失败，请重试"
                    )
                }
            }
    }

    private fun addHistory(keyword: String) {
        val latest = _uiState.value.history
        // Keeps the newest keyword first, drops case-insensitive duplicates and caps the list at
        // MAX_HISTORY. For example, adding "cat" to [Cat, dog] gives [cat, dog].
        val newHistory = (listOf(keyword) + latest.filterNot { it.equals(keyword, ignoreCase = true) })
            .take(MAX_HISTORY)
        _uiState.update { it.copy(history = newHistory) }
        saveHistory(newHistory)
    }

    private fun loadHistory(): List<String> {
        // A missing key, malformed JSON or any parse error gives an empty history, and blank
        // entries are skipped.
        val value = prefs.getString(KEY_HISTORY, null) ?: return emptyList()
        return try {
            val array = JSONArray(value)
            buildList {
                for (index in 0 until array.length()) {
                    array.optString(index, "").takeIf { it.isNotBlank() }?.let { add(it) }
                }
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    private fun saveHistory(history: List<String>) {
        val array = JSONArray()
        history.forEach { array.put(it) }
        // apply() writes in the background without blocking the caller.
        prefs.edit().putString(KEY_HISTORY, array.toString()).apply()
    }

    companion object {
        private const val PREFS_NAME = "search_history_prefs"
        private const val KEY_HISTORY = "search_history"
        private const val MAX_HISTORY = 20
        private const val DEBOUNCE_MS = 300L
        private const val PAGE_SIZE = 20
    }
}
