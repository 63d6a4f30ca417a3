package com.example.ui.screens.media

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

private class EdgeSwipeBackHandler(
    private val edgeThresholdPx: Float,
    private val isEdgeSwipe: MutableState<Boolean>,
    private val dragAccumulatedX: MutableFloatState,
    private val triggerDistancePx: Float,
    private val handleBackAction: () -> Unit
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectHorizontalDragGestures(
            onDragStart = { offset ->
                if (offset.x <= edgeThresholdPx) {
                    setEdgeSwipe(isEdgeSwipe, true)
                    setDragAccumulatedX(dragAccumulatedX, 0f)
                } else {
                    setEdgeSwipe(isEdgeSwipe, false)
                }
            },
            onDragEnd = {
                if (
                    isEdgeSwipeValue(isEdgeSwipe) &&
                    dragAccumulatedXValue(dragAccumulatedX) >= triggerDistancePx
                ) {
                    handleBackAction()
                }
                setEdgeSwipe(isEdgeSwipe, false)
                setDragAccumulatedX(dragAccumulatedX, 0f)
            },
            onDragCancel = {
                setEdgeSwipe(isEdgeSwipe, false)
                setDragAccumulatedX(dragAccumulatedX, 0f)
            },
            onHorizontalDrag = { change, dragAmount ->
                if (isEdgeSwipeValue(isEdgeSwipe) && dragAmount > 0) {
                    setDragAccumulatedX(
                        dragAccumulatedX,
                        dragAccumulatedXValue(dragAccumulatedX) + dragAmount
                    )
                    // Consuming the change keeps other pointer handlers from also acting on this
                    // drag.
                    change.consume()
                }
            }
        )
    }
}
