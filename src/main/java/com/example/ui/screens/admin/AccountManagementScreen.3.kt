package com.example.ui.screens.admin

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.cardSurfaceElevated
import com.example.ui.theme.goldPrimary
import com.example.ui.theme.statusError
import com.example.ui.theme.textMuted
import com.example.ui.theme.textPrimary
import com.example.ui.theme.textSecondary

// Content of the create-user dialog: the username, password, account-type hint and remark fields
// with their error texts. Editing a field clears its error.
@Composable
private fun CreateUserDialogContent(
    usernameState: MutableState<String>,
    usernameErrorState: MutableState<String?>,
    passwordState: MutableState<String>,
    passwordErrorState: MutableState<String?>,
    remarkState: MutableState<String>
) {
    // These delegate to the caller's MutableState, so every write lands in state the caller owns.
    // The caller can read the values, set the errors on confirm, and keep them after this
    // composable leaves composition.
    var username by usernameState
    var usernameError by usernameErrorState
    var password by passwordState
    var passwordError by passwordErrorState
    var remark by remarkState

    Column {
        // Clearing the error on the first edit removes both the error border and the message
        // below. The null check skips a redundant state write on later keystrokes.
        OutlinedTextField(
            value = username,
            onValueChange = {
                username = it
                if (usernameError != null) usernameError = null
            },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("create_user_username_input"),
            placeholder = { Text("请输入用户名") },
            singleLine = true,
            isError = usernameError != null,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = textPrimary,
                unfocusedTextColor = textPrimary,
                focusedBorderColor = goldPrimary,
                unfocusedBorderColor = cardSurfaceElevated
            )
        )
        if (usernameError != null) {
            // Delegated properties can't be smart-cast, so the null check above doesn't narrow the
            // type and the elvis fallback is needed to compile; it never shows empty text here.
            Text(
                text = usernameError ?: "",
                color = statusError,
                fontSize = 12.sp,
                modifier = Modifier.padding(start = 4.dp, top = 4.dp)
            )
        }
        Spacer(modifier = Modifier.height(10.dp))
        // The transformation masks only what is drawn; password still holds the plain text.
        OutlinedTextField(
            value = password,
            onValueChange = {
                password = it
                if (passwordError != null) passwordError = null
            },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("create_user_password_input"),
            placeholder = { Text("请输入密码") },
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true,
            isError = passwordError != null,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = textPrimary,
                unfocusedTextColor = textPrimary,
                focusedBorderColor = goldPrimary,
                unfocusedBorderColor = cardSurfaceElevated
            )
        )
        if (passwordError != null) {
            Text(
                text = passwordError ?: "",
                color = statusError,
                fontSize = 12.sp,
                modifier = Modifier.padding(start = 4.dp, top = 4.dp)
            )
        }
        Spacer(modifier = Modifier.height(12.dp))
        // 账号类型说明
        Text(
            text = "账号类型：普通用户",
            color = textSecondary,
            fontSize = 14.sp,
            modifier = Modifier.testTag("create_user_role_hint")
        )
        Spacer(modifier = Modifier.height(4.dp))
        Text(
            text = "创建后即可直接登录使用，无需再次审核。",
            color = textMuted,
            fontSize = 12.sp
        )
        Spacer(modifier = Modifier.height(12.dp))
        // The remark has no error state and accepts any text, including empty.
        OutlinedTextField(
            value = remark,
            onValueChange = { remark = it },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("create_user_remark_input"),
            placeholder = { Text("备注（可选）") },
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = textPrimary,
                unfocusedTextColor = textPrimary,
                focusedBorderColor = goldPrimary,
                unfocusedBorderColor = cardSurfaceElevated
            )
        )
    }
}
