package com.example.ui.screens.nas

/**
 * Full NAS screen state, including the directory browser.
 */
data class NasStatsUiState(
    // ── Stats ─────────────────────────────────────────────────────────────────
    val totalFiles: Int = 0,
    val stats: Stats = Stats(),
    val scannedAt: String = "",
    val isLoading: Boolean = false,
    val hasData: Boolean = false,
    val errorMessage: String? = null,
    val indexVersion: Int = 0,
    val lastSyncedAt: String = "",
    val updating: Boolean = false,
    val etaSeconds: Int = 0,
    // Sync progress
    val syncRunning: Boolean = false,
    val polling: Boolean = false,
    val progress: Int = 0,
    val processed: Int = 0,
    val syncTotal: Int = 0,
    val newlyAdded: Int = 0,
    val missingCount: Int = 0,
    val syncError: String = "",
    // Scan counters
    val visitedDirs: Int = 0,
    val httpErrors: Int = 0,
    val timeoutCount: Int = 0,
    val filesFound: Int = 0,
    val updatedCount: Int = 0,
    val nasRoot: String = "",
    val rootProvided: Boolean = false,
    val visibleRoot: String = "",
    // Empty-root confirmation
    val checkingEmpty: Boolean = false,
    val pendingEmptyRoot: String? = null,
    val dirsLoading: Boolean = false,
    // Directory browser
    val dirOptions: List<NasDirOption> = emptyList(),
    val browsePath: String = "/",
    val browseSegments: List<Pair<String, String>> = emptyList()
)
