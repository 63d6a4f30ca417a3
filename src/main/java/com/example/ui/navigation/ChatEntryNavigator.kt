/*
 * Broadcasts chat-open signals to whatever is currently collecting requests.
 */
package com.example.ui.navigation

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

object ChatEntryNavigator {
    private val _requests = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val requests: SharedFlow<Unit> = _requests.asSharedFlow()

    fun requestChat() {
        // tryEmit never suspends: a signal is lost when nothing is collecting, or when the single
        // buffer slot is full.
        _requests.tryEmit(Unit)
    }
}
