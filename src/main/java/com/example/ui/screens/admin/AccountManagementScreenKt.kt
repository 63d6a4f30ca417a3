package com.example.ui.screens.admin

import android.widget.Toast
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.AdminUser
import com.example.ui.components.SkeuomorphicButton
import com.example.ui.theme.canvasSurface

internal fun AccountManagementScreen_lambda_84_lambda_78_lambda_77_lambda_76_lambda_75(remark: MutableState<String>, it: String) {
    AccountManagementScreen_lambda_12(remark, it)
}

@Composable
internal fun AccountManagementScreen_lambda_84_lambda_71(
    viewModel: UserManagementViewModel,
    user: AdminUser,
    context: android.content.Context,
    remarkSaving: MutableState<Boolean>,
    remark: MutableState<String>,
    remarkEditUser: MutableState<AdminUser?>,
) {
    SkeuomorphicButton(
        text = if (AccountManagementScreen_lambda_14(remarkSaving)) "保存中..." else "确认保存",
        onClick = {
            AccountManagementScreen_lambda_15(remarkSaving, true)
            viewModel.updateUserRemark(user.id, AccountManagementScreen_lambda_11(remark)) { success, msg ->
                AccountManagementScreen_lambda_15(remarkSaving, false)
                // A toast is shown on success and on failure alike.
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                if (success) {
                    // Clearing the edited user closes the remark dialog only on success; after a
                    // failure it stays open with the typed remark kept for another try.
                    AccountManagementScreen_lambda_9(remarkEditUser, null)
                }
            }
        },
        modifier = Modifier.testTag("confirm_remark_btn"),
        enabled = !AccountManagementScreen_lambda_14(remarkSaving)
    )
}

@Composable
internal fun AccountManagementScreen_lambda_84_lambda_74(
    remarkEditUser: MutableState<AdminUser?>,
    remarkSaving: MutableState<Boolean>,
) {
    // Cancel is disabled while a save is in flight, so the dialog can't be closed under a pending
    // request.
    androidx.compose.material3.OutlinedButton(
        onClick = {
            AccountManagementScreen_lambda_9(remarkEditUser, null)
        },
        modifier = Modifier,
        enabled = !AccountManagementScreen_lambda_14(remarkSaving),
        content = {
            Text(
                text = "取消",
                modifier = Modifier,
                fontWeight = FontWeight.Bold
            )
        }
    )
}

// Dismissing the create dialog is ignored while a creation is in progress
internal fun AccountManagementScreen_lambda_84_lambda_80_lambda_79(
    isCreating: State<Boolean>,
    showCreateDialog: MutableState<Boolean>,
) {
    if (!AccountManagementScreen_lambda_33(isCreating)) {
        AccountManagementScreen_lambda_32(showCreateDialog, false)
    }
}

internal fun AccountManagementScreen_lambda_84_lambda_83_lambda_82(
    viewModel: UserManagementViewModel,
    context: android.content.Context,
    showCreateDialog: MutableState<Boolean>,
    username: String,
    password: String,
    remark: String,
) {
    // The toast shows the result message either way, and only a successful create closes the
    // dialog.
    viewModel.createUser(username, password, remark) { success, msg ->
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
        if (success) {
            AccountManagementScreen_lambda_32(showCreateDialog, false)
        }
    }
}

@Composable
private fun CreateUserDialog(
    isSubmitting: Boolean,
    onDismiss: () -> Unit,
    onSubmit: (username: String, password: String, remark: String) -> Unit,
) {
    val username = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val remark = remember { mutableStateOf("") }
    val usernameError = remember { mutableStateOf<String?>(null) }
    val passwordError = remember { mutableStateOf<String?>(null) }

    // Only ASCII letters and digits, 5 to 20 of them: "computer01" matches, while "abc" (too
    // short) and any name with CJK characters or spaces do not.
    val safeZonePattern = remember { Regex("^[A-Za-z0-9]{5,20}$") }

    // Both checks always run before anything is decided, so a form with two bad fields shows both
    // errors at once rather than one per tap.
    val submit = {
        val u = username.value.trim()
        
        // 1. Username validation - alphanumeric, 5-20 length
        if (u.isBlank()) {
            // The value was trimmed first, so a whitespace-only username gets this message instead
            // of the pattern one.
            usernameError.value = "请输入用户名"
        } else if (!safeZonePattern.matches(u)) {
            usernameError.value = "仅英文和数字，长度 5-20 位"
        } else {
            usernameError.value = null
        }

        // 2. Password validation - min 8 characters
        val pwd = password.value
        passwordError.value = when {
            pwd.isBlank() -> "请输入密码"
            // Length counts UTF-16 chars, so "abc 1234" (8) passes; a whitespace-only password
            // never gets here because the blank check comes first.
            pwd.length < 8 -> "密码至少 8 位"
            else -> null
        }

        // Only trigger if both passed
        if (usernameError.value == null && passwordError.value == null) {
            // The username goes out trimmed, but the password and remark go out exactly as typed,
            // so spaces in a password count towards its length and are kept.
            onSubmit(u, password.value, remark.value)
        }
    }

    androidx.compose.material3.AlertDialog(
        onDismissRequest = onDismiss,
        title = { androidx.compose.material3.Text("新建计算员账号") },
        text = {
            androidx.compose.foundation.layout.Column(
                modifier = Modifier.padding(top = 8.dp),
                verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(12.dp)
            ) {
                // 1. Username input
                com.example.ui.components.SkeuomorphicInput(
                    value = username.value,
                    onValueChange = { 
                        username.value = it
                        // Real-time validation clear
                        if (usernameError.value != null) usernameError.value = null
                    },
                    label = "账号 (5-20位数字字母)",
                    error = usernameError.value,
                    placeholder = "示例：computer01",
                    modifier = Modifier.fillMaxWidth()
                )

                // 2. Password input
                com.example.ui.components.SkeuomorphicInput(
                    value = password.value,
                    onValueChange = { 
                        password.value = it
                        // Real-time validation clear
                        if (passwordError.value != null) passwordError.value = null
                    },
                    label = "登录密码 (最少 8 位)",
                    error = passwordError.value,
                    isPassword = true,
                    placeholder = "请设置初始登录密码",
                    modifier = Modifier.fillMaxWidth()
                )

                // 3. Remark input
                com.example.ui.components.SkeuomorphicInput(
                    value = remark.value,
                    onValueChange = { remark.value = it },
                    label = "管理员备注 (选填)",
                    placeholder = "示例：某某班语文小组",
                    modifier = Modifier.fillMaxWidth()
                )
            }
        },
        confirmButton = {
            com.example.ui.components.SkeuomorphicButton(
                text = if (isSubmitting) "正在提交..." else "确认新增",
                onClick = submit,
                modifier = Modifier.fillMaxWidth(),
                isLoading = isSubmitting
            )
        },
        dismissButton = {
            androidx.compose.material3.OutlinedButton(
                onClick = onDismiss,
                modifier = Modifier.testTag("cancel_create_btn"),
                enabled = !isSubmitting
            ) {
                androidx.compose.material3.Text("取消")
            }
        },
        containerColor = canvasSurface
    )
}
