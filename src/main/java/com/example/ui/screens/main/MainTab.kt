package com.example.ui.screens.main

/**
 * Declaration order sets ordinals: MEDIA_CENTER is 0, VIDEO_FEED is 1.
 */
enum class MainTab { MEDIA_CENTER, VIDEO_FEED }
