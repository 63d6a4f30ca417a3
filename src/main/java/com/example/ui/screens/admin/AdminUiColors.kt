/*
 * Fixed ARGB colors for admin screens: dots for online, offline or unknown status, and tags per
 * location source.
 */
package com.example.ui.screens.admin

import androidx.compose.ui.graphics.Color

/** 線上為綠、離線為紅、未知為灰。 */
val OnlineDotGreen = Color(0xFF3DDC84)

val OfflineDotRed = Color(0xFFE0574F)

val UnknownDotGray = Color(0xFF6B7280)

/** 定位來源標籤配色。 */
val LocationGpsGreen = Color(0xFF3DDC84)

/**
 * The GPS tag reuses the same value as OnlineDotGreen.
 */
val LocationWifiBlue = Color(0xFF4FA3F7)

val LocationNetworkGray = Color(0xFF9AA4B2)

val LocationIpGray = Color(0xFFB0B7C3)
