/*
 * Adds drag-to-select to a lazy grid by watching one pointer per gesture and mapping its position
 * to grid indices through itemIndexAt. Once the touch passes slop, each newly reached index gets
 * onSetSelected with one fixed target state. Selection state stays with the caller and is only
 * read through the providers.
 */
package com.example.ui.screens.media.components

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitTouchSlopOrCancellation
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput

// Dragging across grid cells applies the inverse of the first cell's selection state to every cell passed over.
fun Modifier.gridDragSelect(
    enabled: Boolean,
    gridState: LazyGridState,
    itemIdsProvider: () -> List<String>,
    isSelectedProvider: (String) -> Boolean,
    onSetSelected: (String, Boolean) -> Unit
): Modifier {
    // When disabled, the modifier is returned unchanged and no gesture handling is attached.
    if (!enabled) return this

    return this.pointerInput(enabled) {
        awaitEachGesture {
            val down = awaitFirstDown(requireUnconsumed = false)
            val dragChange = awaitTouchSlopOrCancellation(down.id) { change, _ ->
                change.consume()
            }
            // Null means the pointer was lifted or cancelled before passing touch slop, as in a
            // tap, so nothing changes.
            if (dragChange == null) return@awaitEachGesture

            val items = itemIdsProvider()
            // The target state comes from the cell under the initial press, not from the point
            // where slop was passed.
            val startIdx = itemIndexAt(gridState, down.position) ?: return@awaitEachGesture
            val startId = items.getOrNull(startIdx) ?: return@awaitEachGesture
            val initialSelected = isSelectedProvider(startId)
            val targetSelectedState = !initialSelected
            onSetSelected(startId, targetSelectedState)

            var lastIdx = startIdx

            while (true) {
                val event = awaitPointerEvent()
                val change = event.changes.firstOrNull { it.id == down.id } ?: break

                val hoverIdx = itemIndexAt(gridState, change.position)
                if (hoverIdx != null && hoverIdx != lastIdx) {
                    val list = itemIdsProvider()
                    // The range skips lastIdx and fills the cells a fast move jumped over. For
                    // example, from 3 to 7 it covers 4..7, and from 3 to 1 it covers 1 and 2.
                    // Moving back never restores earlier cells.
                    val range = if (hoverIdx > lastIdx) (lastIdx + 1..hoverIdx) else (hoverIdx until lastIdx)
                    range.forEach { idx ->
                        list.getOrNull(idx)?.let { onSetSelected(it, targetSelectedState) }
                    }
                    lastIdx = hoverIdx
                }

                // The gesture ends on release, or earlier if the tracked pointer's change is
                // missing.
                if (!change.pressed) {
                    change.consume()
                    break
                }

                change.consume()
            }
        }
    }
}

private fun itemIndexAt(state: LazyGridState, position: Offset): Int? {
    // Only visible items are tested. Edges are inclusive, so a point on a shared border matches
    // the earlier-listed item, and a gap returns null.
    val info = state.layoutInfo.visibleItemsInfo
    return info.firstOrNull { item ->
        position.x >= item.offset.x &&
            position.x <= item.offset.x + item.size.width &&
            position.y >= item.offset.y &&
            position.y <= item.offset.y + item.size.height
    }?.index
}
