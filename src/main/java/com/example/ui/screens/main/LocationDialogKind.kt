package com.example.ui.screens.main

/**
 * One value at a time, so at most one of these dialogs is selected.
 */
private enum class LocationDialogKind {
    NONE,
    INTRO,
    RATIONALE_FIRST,
    RATIONALE_SECOND,
    MANUAL_SETTINGS
}
