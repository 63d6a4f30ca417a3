/*
 * Holds which main tab is selected, starting at MEDIA_CENTER, and exposes it as a read-only
 * StateFlow that only selectTab can change.
 */
package com.example.ui.screens.main

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** 主页：当前选中的标签（媒体中心 / 视频流） */
class MainViewModel : ViewModel() {
    private val _selectedTab = MutableStateFlow(MainTab.MEDIA_CENTER)
    val selectedTab: StateFlow<MainTab> = _selectedTab.asStateFlow()

    fun selectTab(tab: MainTab) {
        _selectedTab.value = tab
    }
}
