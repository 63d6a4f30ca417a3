/*
 * Defines the app's fixed palette as top-level Compose colours in groups: dark backgrounds, bevel
 * light and shadow, gold accents, text, status and media-type accents. Theme.kt feeds some of them
 * into the Material colour scheme, and ColorAliases.kt gives most of the capitalised ones
 * lower-case twins.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

/** 底色：深色木纹，由深到浅。 */
val CanvasDark = Color(0xFF0F0B08)

val CanvasSurface = Color(0xFF18120E)

val CardSurface = Color(0xFF241B14)

val CardSurfaceElevated = Color(0xFF3A2D21)

val cardMedium = Color(0xFF2A2018)

val cardSurfaceSunken = Color(0xFF120D0A)

val dividerDark = Color(0xFF3F3125)

/** 拟物斜面：上沿高光、下沿阴影。 */
val bevelHighlight = Color(0x33FFE3A8)

/**
 * This colour, GoldGlow and bevelHighlight have an alpha byte below FF in Compose's 0xAARRGGBB
 * form, so they tint what lies beneath them instead of covering it.
 */
val BevelHighlightStrong = Color(0x66FFE3A8)

val BevelShadowDark = Color(0xCC000000)

/** 金色主色系。 */
val GoldPrimary = Color(0xFFD4A64A)

val GoldLight = Color(0xFFF3D38A)

val GoldDark = Color(0xFF8E6A2B)

val GoldGlow = Color(0x80FFC85A)

/** 文字：主要 / 次要 / 弱化 / 提示 / 金色数字。 */
val TextPrimary = Color(0xFFF4EAD8)

val TextSecondary = Color(0xFFCBB99D)

val TextMuted = Color(0xFF9A8A73)

val textHint = Color(0xFF7A6C5A)

val TextGold = Color(0xFFFFD36B)

/** 状态色。 */
val StatusError = Color(0xFFE8675A)

val StatusWarning = Color(0xFFF2A93B)

val statusSuccess = Color(0xFF6CC57C)

/** 媒体类型与下载的强调色。 */
val AccentVideo = Color(0xFFE58A5C)

val AccentPhoto = Color(0xFF6FB1E3)

val AccentGif = Color(0xFFC08BE0)

val AccentNovel = Color(0xFF8CCB8A)

val accentDownload = Color(0xFF5BC0C8)
