/*
 * Defines three boost states: none, forward and rewind.
 */
package com.example.ui.screens.media.viewers

internal enum class BoostMode { NONE, FORWARD, REWIND }
