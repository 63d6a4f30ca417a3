package com.example.ui.screens.main

import kotlinx.coroutines.flow.FlowCollector

private class MainTabCollector(
            private val viewModel: MainViewModel
        ) : FlowCollector<Int> {
            override suspend fun emit(value: Int) {
                // Only 1 selects VIDEO_FEED; 0, negatives and any other value select MEDIA_CENTER.
                viewModel.selectTab(if (value == 1) MainTab.VIDEO_FEED else MainTab.MEDIA_CENTER)
            }
        }
