package com.example.ui.screens.admin

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.example.data.AdminUser

/**
 * Long-press reordering for one account card. manualOrderIds is reordered in place during the drag
 * and saved only on drag end, so a cancelled drag leaves the moved order unsaved.
 */
internal class AccountDragHandler(
    private val user: AdminUser,
    private val draggingUserId: MutableState<String?>,
    private val draggingOffsetY: MutableFloatState,
    private val autoScrollDir: MutableIntState,
    private val viewModel: UserManagementViewModel,
    private val manualOrderIds: SnapshotStateList<String>,
    private val listState: LazyListState,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // autoScrollDir is cleared on every move and set to -1 or 1 only while the card's center
        // is within 90px of the viewport top or bottom.
        detectDragGesturesAfterLongPress(
            onDragStart = {
                draggingUserId.value = user.id
                draggingOffsetY.floatValue = 0f
                autoScrollDir.intValue = 0
            },
            onDragEnd = {
                draggingUserId.value = null
                draggingOffsetY.floatValue = 0f
                autoScrollDir.intValue = 0
                viewModel.saveUserCardOrder(manualOrderIds.toList())
            },
            onDragCancel = {
                draggingUserId.value = null
                draggingOffsetY.floatValue = 0f
                autoScrollDir.intValue = 0
            },
            onDrag = { change, dragAmount ->
                change.consume()
                draggingOffsetY.floatValue += dragAmount.y
                autoScrollDir.intValue = 0

                // 找到当前拖动卡片（按 key 查找）
                val lm = listState.layoutInfo
                val visible = lm.visibleItemsInfo
                val current = visible.firstOrNull { it.key == user.id } ?: return@detectDragGesturesAfterLongPress

                val centerY = current.offset + draggingOffsetY.floatValue + current.size / 2f
                val viewportTop = lm.viewportStartOffset + 90f
                val viewportBottom = lm.viewportEndOffset - 90f
                if (centerY < viewportTop) autoScrollDir.intValue = -1
                else if (centerY > viewportBottom) autoScrollDir.intValue = 1

                val targetKey = visible.firstOrNull {
                    // The dragged card's center picks the visible card whose [offset, offset +
                    // size) contains it. After the swap the offset shifts by the layout gap, e.g.
                    // 200 - 320 = -120, so the card stays under the finger.
                    it.key != user.id &&
                        centerY.toInt() in it.offset until (it.offset + it.size)
                }?.key as? String ?: return@detectDragGesturesAfterLongPress

                val target = visible.firstOrNull { it.key == targetKey } ?: return@detectDragGesturesAfterLongPress
                val fromIdx = manualOrderIds.indexOf(user.id)
                val toIdx = manualOrderIds.indexOf(targetKey)
                if (fromIdx < 0 || toIdx < 0 || fromIdx == toIdx) return@detectDragGesturesAfterLongPress

                // 先更新数据，再补偿位移：current.offset 是旧 offset，target.offset 是新 offset
                manualOrderIds.add(toIdx, manualOrderIds.removeAt(fromIdx))
                draggingOffsetY.floatValue += (current.offset - target.offset)
            },
        )
    }
}
