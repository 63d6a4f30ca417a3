/*
 * Models the five states of the admin log list; Success holds untyped entries and Error falls back
 * to a default retry message.
 */
package com.example.ui.screens.admin

/**
 * 日志列表的 UI 状态。
 *
 * - Loading：加载中
 * - Success：已拿到数据
 * - Empty：数据加载完成但为空
 * - Unavailable：不可用，带标题和说明
 * - Error：加载出错
 */
sealed interface AdminLogsUiState {
    data object Loading : AdminLogsUiState
    data class Success(val items: List<Any>) : AdminLogsUiState
    data object Empty : AdminLogsUiState
    data class Unavailable(val title: String, val message: String) : AdminLogsUiState
    data class Error(val message: String = "加载失败，请重试") : AdminLogsUiState
}
