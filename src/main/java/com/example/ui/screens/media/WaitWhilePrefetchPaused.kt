package com.example.ui.screens.media

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

private suspend fun MediaBrowserViewModel.waitWhilePrefetchPaused(scope: CoroutineScope) {
    // Polls the pause flag every 120 ms and stops waiting once scope is no longer active.
    while (prefetchPaused && scope.isActive) {
        delay(120)
    }
}
