/*
 * Gives the capitalised palette lower-case names; each is a plain top-level val set from its twin,
 * so both names read the same Color value.
 */
package com.example.ui.theme

/**
 * Lower-case names used by the screens for the same colours as in Color.kt. They live in their
 * own file because each name compiles to the same getter as its capitalised twin.
 */
val canvasDark = CanvasDark
val canvasSurface = CanvasSurface
val cardSurface = CardSurface
val cardSurfaceElevated = CardSurfaceElevated
val bevelHighlightStrong = BevelHighlightStrong
val bevelShadowDark = BevelShadowDark
val goldPrimary = GoldPrimary
val goldLight = GoldLight
val goldDark = GoldDark
val goldGlow = GoldGlow
val textPrimary = TextPrimary
val textSecondary = TextSecondary
val textMuted = TextMuted
val statusError = StatusError
val statusWarning = StatusWarning
val accentVideo = AccentVideo
val accentGif = AccentGif
val accentNovel = AccentNovel
