/*
 * Login details for one user; each field defaults to a no-record placeholder.
 */
package com.example.ui.screens.admin

data class UserLoginProfile(
    val phoneModel: String = "暂无记录",
    val lastLoginTime: String = "暂无记录",
    val commonIp: String = "暂无记录",
    val ipLocation: String = "暂无记录"
)
