package com.example.ui.screens.media.viewers

/**
 * NONE is the closed state; one value covers which panel shows.
 */
private enum class ReaderPanel { NONE, FONT, COLOR }
