/*
 * Models each stage of an app update as a closed set of states, carrying the remote version info
 * and, after download, the local file.
 */
package com.example.data.update

import java.io.File

sealed interface UpdateUiState {
    data object Idle : UpdateUiState
    data object Checking : UpdateUiState
    data class NoUpdate(val localVersionName: String) : UpdateUiState
    data class Available(val info: RemoteVersionInfo, val force: Boolean) : UpdateUiState
    data class MobileConfirm(val info: RemoteVersionInfo) : UpdateUiState
    data class Downloading(val info: RemoteVersionInfo, val progress: Int) : UpdateUiState
    data class Verifying(val info: RemoteVersionInfo) : UpdateUiState
    data class ReadyToInstall(val info: RemoteVersionInfo, val file: File) : UpdateUiState
    /**
     * Holds the same fields as ReadyToInstall, so switching between the two keeps both the info
     * and the file.
     */
    data class NeedInstallPermission(val info: RemoteVersionInfo, val file: File) : UpdateUiState
}
