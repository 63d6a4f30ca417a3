/*
 * Immutable power-screen state snapshot; defaults mean unknown status, nothing loading or
 * powering, and no error.
 */
package com.example.ui.screens.nas

data class NasPowerUiState(
    val statusType: NasStatusType = NasStatusType.UNKNOWN,
    val uptimeText: String = "",
    val statusRawText: String = "",
    val isStatusLoading: Boolean = false,
    val isPoweringOn: Boolean = false,
    val isPoweringOff: Boolean = false,
    val errorMessage: String? = null
)
