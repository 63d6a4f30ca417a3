package com.example.ui.screens.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.zIndex
import com.example.data.AdminUser

/**
 * Row content of the account list: a user card that can be dragged to reorder,
 * opened for details, or edited for its remark.
 */
internal class AdminUserItemContent(
    private val items: List<AdminUser>,
    private val viewModel: UserManagementViewModel,
    private val listState: LazyListState,
    private val onNavigateToUserDetail: (String) -> Unit,
    private val draggingUserIdDelegate: MutableState<String?>,
    private val draggingOffsetYDelegate: MutableFloatState,
    private val autoScrollDirDelegate: MutableIntState,
    private val manualOrderIds: SnapshotStateList<String>,
    private val editingUserDelegate: MutableState<AdminUser?>,
    private val editingRemarkTextDelegate: MutableState<String>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, otherwise this throws.
        val user = items[index]
        val isDragging = draggingUserIdDelegate.value == user.id
        // Raises the dragged row above its neighbours so it draws on top while moving.
        val baseMod = Modifier.zIndex(if (isDragging) 1f else 0f)
        // The layer block is rebuilt only when this row starts or stops being dragged.
        val gfxMod = baseMod.graphicsLayer(
            remember(isDragging) { DragGraphicsLayer(isDragging, draggingOffsetYDelegate) }
        )
        val key = user.id
        // Gesture detection restarts only when the user id changes.
        val ptrMod = gfxMod.pointerInput(
            key,
            remember(user, viewModel, listState) {
                DragPointerHandler(
                    user,
                    draggingUserIdDelegate,
                    draggingOffsetYDelegate,
                    autoScrollDirDelegate,
                    viewModel,
                    manualOrderIds,
                    listState
                )
            }
        )
        // Both actions are remembered so the card receives the same instances across
        // recompositions until their inputs change.
        val openDetail = remember(onNavigateToUserDetail, user) { OpenUserDetailAction(onNavigateToUserDetail, user) }
        val editRemark = remember(user) { EditRemarkAction(user, editingUserDelegate, editingRemarkTextDelegate) }
        UserItemCard(user, openDetail, editRemark, ptrMod, isDragging)
    }
}
