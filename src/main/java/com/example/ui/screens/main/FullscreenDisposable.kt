package com.example.ui.screens.main

import android.app.Activity
import android.content.pm.ActivityInfo
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

private class FullscreenDisposable(
    private val onFullscreenChanged: (Boolean) -> Unit,
    private val viewModel: VideoFeedViewModel,
    private val activity: Activity?
) : DisposableEffectResult {
    /**
     * Undoes fullscreen on leaving composition: clears the flag, pauses, then restores portrait
     * and system bars.
     */
    override fun dispose() {
        onFullscreenChanged(false)
        viewModel.playerManager.pauseForVisibility()
        // Without an activity, only the window restore is skipped.
        activity?.let {
            it.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            val window = it.window
            val insetsController = WindowCompat.getInsetsController(window, window.decorView)
            insetsController.show(WindowInsetsCompat.Type.systemBars())
        }
    }
}
