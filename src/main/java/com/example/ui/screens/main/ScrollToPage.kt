package com.example.ui.screens.main

import androidx.compose.foundation.pager.PagerState

private suspend fun scrollToPage(pagerState: PagerState, targetPage: Int) {
    // Suspends until the animated scroll ends, so call it from a coroutine scope.
    pagerState.animateScrollToPage(targetPage)
}
