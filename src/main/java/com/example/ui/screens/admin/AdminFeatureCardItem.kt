/*
 * Describes one admin feature card: text, icon, accent colour, test tag and click action.
 */
package com.example.ui.screens.admin

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Equality includes onClick, so lambdas compare by identity.
 */
data class AdminFeatureCardItem(
    val id: String,
    val title: String,
    val description: String,
    val icon: ImageVector,
    val accentColor: Color,
    val testTag: String,
    val onClick: () -> Unit
)
