package com.example.ui.screens.media.viewers

import android.app.Activity
import android.content.pm.ActivityInfo

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

/**
 * Always restores portrait and shows system bars on dispose; a null activity makes this a no-op.
 */
class OrientationRestoreDisposable(private val activity: Activity?) : DisposableEffectResult {
    override fun dispose() {
        activity?.let { act ->
            act.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            val window = act.window
            WindowCompat.getInsetsController(window, window.decorView)
                .show(WindowInsetsCompat.Type.systemBars())
        }
    }
}
