/*
 * Collects the old password, a new password and its confirmation, checks them locally, and passes
 * valid input to the caller's onSubmit together with a completion callback. The three field
 * values, an error message and a submitting flag are remembered state, so they are lost when the
 * caller stops showing the dialog. While submitting is true, outside taps and the cancel button do
 * nothing and the confirm button shows its loading state. The callback clears the flag, then
 * either closes the dialog on success or shows the returned message.
 */
package com.example.ui.screens.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.components.SkeuomorphicButton
import com.example.ui.components.SkeuomorphicInput
import com.example.ui.theme.canvasSurface
import com.example.ui.theme.statusError
import com.example.ui.theme.textMuted
import com.example.ui.theme.textPrimary

/**
 * 修改密码：原密码、新密码与确认新密码；[onSubmit] 的结果回调 (成功, 提示)，失败时提示留在弹窗内。
 */
@Composable
fun ChangePasswordDialog(
    onDismiss: () -> Unit,
    onSubmit: (oldPassword: String, newPassword: String, onResult: (Boolean, String) -> Unit) -> Unit
) {
    // Field values are remembered only while the dialog is in composition, so reopening it always
    // starts with empty fields.
    var oldPassword by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }
    var confirmPassword by remember { mutableStateOf("") }
    // A null value means no error line is drawn; both local validation and a failed onSubmit
    // result set it.
    var message by remember { mutableStateOf<String?>(null) }
    // This is true from the call to onSubmit until its callback runs, and it gates dismissal, the
    // cancel button and the loading state.
    var submitting by remember { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = { if (!submitting) onDismiss() },
        title = {
            Text(text = "修改密码", color = textPrimary, fontWeight = FontWeight.Bold)
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                SkeuomorphicInput(
                    value = oldPassword,
                    onValueChange = { oldPassword = it },
                    label = "原密码",
                    modifier = Modifier.fillMaxWidth().testTag("change_password_old"),
                    isPassword = true
                )
                SkeuomorphicInput(
                    value = newPassword,
                    onValueChange = { newPassword = it },
                    label = "新密码",
                    modifier = Modifier.fillMaxWidth().testTag("change_password_new"),
                    isPassword = true
                )
                SkeuomorphicInput(
                    value = confirmPassword,
                    onValueChange = { confirmPassword = it },
                    label = "确认新密码",
                    modifier = Modifier.fillMaxWidth().testTag("change_password_confirm_input"),
                    isPassword = true
                )
                message?.let {
                    Text(it, color = statusError, fontSize = 13.sp, modifier = Modifier.testTag("change_password_message"))
                }
            }
        },
        confirmButton = {
            SkeuomorphicButton(
                text = "确认修改",
                onClick = {
                    when {
                        // The old password only has to be non-empty, so whitespace alone passes,
                        // while the new password needs a non-whitespace character. For example, an
                        // empty old password or a new password of "   " stops here without calling
                        // onSubmit.
                        oldPassword.isEmpty() || newPassword.isBlank() -> message = "请填写原密码和新密码"
                        // The comparison is exact, so "abc" and "abc " count as a mismatch.
                        newPassword != confirmPassword -> message = "两次输入的新密码不一致"
                        else -> {
                            submitting = true
                            // Clearing the message before the call keeps an error from a previous
                            // attempt from showing while the request is pending.
                            message = null
                            onSubmit(oldPassword, newPassword) { success, msg ->
                                submitting = false
                                // On failure the fields keep their text, so the user can edit and
                                // retry in the same dialog.
                                if (success) onDismiss() else message = msg
                            }
                        }
                    }
                },
                isLoading = submitting,
                testTag = "change_password_submit"
            )
        },
        /**
         * The RowScope receiver fits a Material 3 button's content slot.
         */
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !submitting) {
                Text(text = "取消", color = textMuted)
            }
        },
        containerColor = canvasSurface
    )
}
