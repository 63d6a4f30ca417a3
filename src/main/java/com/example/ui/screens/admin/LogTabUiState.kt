/*
 * Load states of one log tab, generic over the tab's item type.
 */
package com.example.ui.screens.admin

/**
 * Covariant T lets the Nothing-typed states stand in for a list of any item type.
 */
sealed interface LogTabUiState<out T> {
    data object Idle : LogTabUiState<Nothing>
    data object Loading : LogTabUiState<Nothing>
    data object Empty : LogTabUiState<Nothing>
    data class Success<T>(val items: List<T>) : LogTabUiState<T>
    data class Error(val message: String = "加载失败，请重试") : LogTabUiState<Nothing>
}
