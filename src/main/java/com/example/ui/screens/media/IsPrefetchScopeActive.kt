package com.example.ui.screens.media

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

private fun MediaBrowserViewModel.isPrefetchScopeActive(scope: CoroutineScope): Boolean {
    // False once the scope's job is cancelled or completed; always true when the scope has no job.
    return scope.isActive
}
