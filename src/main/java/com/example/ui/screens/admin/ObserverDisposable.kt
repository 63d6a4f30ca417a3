package com.example.ui.screens.admin

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class ObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Detaches the observer when the effect is disposed, so lifecycle events stop reaching it.
     */
    override fun dispose() = lifecycleOwner.lifecycle.removeObserver(observer)
}
