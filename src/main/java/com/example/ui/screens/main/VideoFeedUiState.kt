/*
 * Models the video feed screen's states: loading, a list of videos, an error message, or empty.
 */
package com.example.ui.screens.main

import com.example.data.VideoItem

sealed class VideoFeedUiState {
    data object Loading : VideoFeedUiState()
    data class Success(val videos: List<VideoItem>) : VideoFeedUiState()
    data class Error(val message: String) : VideoFeedUiState()
    data object Empty : VideoFeedUiState()
}
