package com.example.ui.screens.main

import androidx.compose.foundation.pager.PagerState

private suspend fun scrollToFirstPage(pagerState: PagerState) {
    // Animates instead of jumping and suspends until the scroll ends or is cancelled.
    pagerState.animateScrollToPage(0)
}
