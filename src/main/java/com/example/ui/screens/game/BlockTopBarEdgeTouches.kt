/*
 * Consumes every change of any pointer event touching the top strip, looping until the coroutine
 * is cancelled.
 */
package com.example.ui.screens.game

import androidx.compose.ui.input.pointer.AwaitPointerEventScope

internal suspend fun AwaitPointerEventScope.blockTopBarEdgeTouches(blockedEdgePx: Int) {
    while (true) {
        val event = awaitPointerEvent()
        if (event.changes.any {
                // previousPressed also catches a touch lifting there.
                it.position.y <= blockedEdgePx && (it.pressed || it.previousPressed)
            }) {
            event.changes.forEach { it.consume() }
        }
    }
}
