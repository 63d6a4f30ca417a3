package com.example.ui.screens.admin

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

import com.example.ui.theme.textPrimary

/**
 * Holds the single back-icon lambda for this screen. Its description names the personal centre as
 * where back leads, unlike the plain back used elsewhere.
 */
internal object `ComposableSingletons$UserManagementScreenKt` {
    internal val `lambda$914577641`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        914577641,
        false,
        @Composable {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "返回个人中心",
                tint = textPrimary,
            )
        },
    ) as Function2<Composer, Int, Unit>
}
