/*
 * States for the admin user list, with no idle state ahead of loading.
 */
package com.example.ui.screens.admin

import com.example.data.AdminUser

/**
 * Error falls back to a default message when the caller gives none.
 */
sealed interface UserListUiState {
    /** 加载中 */
    data object Loading : UserListUiState
    /** 無用戶資料 */
    data object Empty : UserListUiState
    /** 成功顯示用戶列表 */
    data class Success(val users: List<AdminUser>) : UserListUiState
    /** 加載失敗 */
    data class Error(val message: String = "加载失败，请重试") : UserListUiState
}
