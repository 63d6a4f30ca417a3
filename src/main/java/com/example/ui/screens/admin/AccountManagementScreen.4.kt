package com.example.ui.screens.admin

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.data.AdminUser
import com.example.ui.components.SkeuomorphicButton
import com.example.ui.components.SkeuomorphicCard
import com.example.ui.theme.goldPrimary

// Confirm button of the create-user dialog; submits the form through createUserDialogSubmit.
@Composable
private fun CreateUserDialogContent(
    isCreating: Boolean,
    regex: Regex,
    onCreate: (String, String, String) -> Unit,
    fieldState0: MutableState<String>,
    fieldState1: MutableState<String>,
    fieldState2: MutableState<String>,
    fieldState3: MutableState<String>,
    fieldState4: MutableState<String>
) {
    // Both the label and the enabled flag follow isCreating, so the button cannot be pressed again
    // while a create is in progress.
    SkeuomorphicButton(
        text = if (isCreating) "创建中..." else "创建",
        onClick = {
            createUserDialogSubmit(
                regex,
                onCreate,
                fieldState0,
                fieldState1,
                fieldState2,
                fieldState3,
                fieldState4
            )
        },
        modifier = Modifier.testTag("create_user_submit_button"),
        enabled = !isCreating
    )
}

@Composable
private fun createUserDialogCancelButton(onDismiss: () -> Unit, isCreating: Boolean) {
    // Cancel is disabled by the same isCreating flag, so the dialog cannot be dismissed while a
    // create is pending.
    OutlinedButton(onClick = onDismiss, enabled = !isCreating) {
        Text("取消")
    }
}

// ---------------- Draggable User list item ----------------
@Composable
private fun UserItemCard(
    user: AdminUser,
    onClick: () -> Unit,
    onEditRemark: () -> Unit,
    modifier: Modifier = Modifier,
    isDragging: Boolean = false
) {
    // The caller's modifier comes first and the card's own modifiers are appended after it. The
    // test tag includes user.id, so each row's tag is distinct when ids are distinct. The gold
    // border appears only while the item is being dragged.
    SkeuomorphicCard(
        modifier = modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .testTag("user_item_${user.id}"),
        shape = RoundedCornerShape(16.dp),
        borderColor = if (isDragging) goldPrimary else null,
        content = { userItemCardContent(user = user, onEditRemark = onEditRemark) }
    )
}
