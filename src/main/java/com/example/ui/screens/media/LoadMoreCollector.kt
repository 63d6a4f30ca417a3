package com.example.ui.screens.media

import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

private class LoadMoreCollector(
    private val viewModel: MediaBrowserViewModel,
    private val uiState: State<MediaBrowserUiState>
) : FlowCollector<Boolean> {
    /**
     * Rechecks live state on every emission. A true signal is ignored while a load runs or no
     * pages remain, which avoids duplicate page requests.
     */
    override suspend fun emit(value: Boolean) {
        if (
            value &&
            uiStateValue(uiState).hasMore &&
            !uiStateValue(uiState).isLoadingMore &&
            !uiStateValue(uiState).isLoading
        ) {
            viewModel.loadNextPage()
        }
    }
}
