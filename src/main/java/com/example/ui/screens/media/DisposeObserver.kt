/*
 * Disposable effect result that removes the given lifecycle observer from its owner when the
 * effect is disposed.
 */
package com.example.ui.screens.media

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class DisposeObserver(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        // Other observers on the same lifecycle stay registered.
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
