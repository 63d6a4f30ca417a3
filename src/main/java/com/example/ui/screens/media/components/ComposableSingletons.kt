package com.example.ui.screens.media.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

object ComposableSingletons {
    object MediaBreadcrumbsBarKt {
        /**
         * Kept in an object so every caller shares one lambda instance; the tint is an opaque ARGB
         * literal.
         */
        internal val personIcon: @Composable () -> Unit = { 
            Icon(
                Icons.Default.Person, 
                contentDescription = "个人中心", 
                modifier = Modifier.size(20.dp), 
                tint = Color(0xFF1E1400)
            )
        }
    }
}
