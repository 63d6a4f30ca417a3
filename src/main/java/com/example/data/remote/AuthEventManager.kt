package com.example.data.remote

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Global auth event bus.
 *
 * When the session expires, emits [AuthEvent.SessionExpired]
 * to any observer of [authEvents].
 */
object AuthEventManager {
    /**
     * There is no replay, so observers that subscribe after an emit never see it. With no
     * subscriber, the event is dropped.
     */
    private val _authEvents = MutableSharedFlow<AuthEvent>(extraBufferCapacity = 1)
    val authEvents: SharedFlow<AuthEvent> = _authEvents.asSharedFlow()

    fun notifySessionExpired() {
        // tryEmit never suspends, so this can be called from non-coroutine code. It returns false
        // and drops the event when the one-slot buffer is full.
        _authEvents.tryEmit(AuthEvent.SessionExpired)
    }
}
