package com.example.ui.screens.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.example.ui.theme.textMuted
import com.example.ui.theme.textPrimary

/**
 * INTERNAL compiler implementation detail.
 *
 * Represents the group of all composable singletons present in the [ChangePasswordDialog] file.
 */
public object `ComposableSingletons$ChangePasswordDialogKt` {
    /**
     * Held in an object, so this lambda is built once and captures no state; every caller reuses
     * the same instance across recompositions.
     */
    internal val `lambda$715269530`: @Composable () -> Unit = @Composable {
        Text(text = "修改密码", color = textPrimary, fontWeight = FontWeight.Bold)
    }

    /**
     * The RowScope receiver fits a Material 3 button's content slot.
     */
    internal val `lambda$_424326081`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "取消", color = textMuted)
    }
}
