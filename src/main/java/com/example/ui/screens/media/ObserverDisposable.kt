/*
 * Disposal result that removes a lifecycle observer and, when a view model is given, cancels its
 * prefetch.
 */
package com.example.ui.screens.media

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class ObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val viewModel: MediaBrowserViewModel? = null,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        // Skipped when no view model was passed.
        viewModel?.cancelPrefetch()
    }
}
