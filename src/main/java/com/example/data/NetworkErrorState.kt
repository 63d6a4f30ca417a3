package com.example.data

/** 网络异常全局判定状态 */
data class NetworkErrorState(
    val isDegraded: Boolean = false,
    val failureCount: Int = 0,
    val networkOverlayDismissed: Boolean = false,
    val nasOverlayDismissed: Boolean = false,
)
