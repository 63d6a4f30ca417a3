package com.example.ui.screens.main

/**
 * Exactly one mode holds at a time, so FORWARD and REWIND never overlap.
 */
private enum class BoostMode { NONE, FORWARD, REWIND }
