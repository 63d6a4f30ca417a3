package com.example.ui.screens.speedtest

/** 测速页 UI 状态 */
data class SpeedTestUiState(
    val isTesting: Boolean = false,
    val downloadedBytes: Long = 0L,
    val targetBytes: Long = 5_242_880L,
    val currentSpeedBytes: Long = 0L,
    val elapsedMs: Long = 0L,
    val result: SpeedTestResult? = null,
    val isFreshResult: Boolean = false,
    val errorMessage: String? = null,
    val cooldownRemainingMs: Long = 0L
) {
    /** 当前测速进度（0f ~ 1f） */
    val progressFraction: Float
        get() = if (targetBytes <= 0) 0f else (downloadedBytes.toFloat() / targetBytes).coerceIn(0f, 1f)

    /** 还能发起下一次测速（不在测速中且冷却已过） */
    val canStartTest: Boolean get() = !isTesting && cooldownRemainingMs <= 0L
}
