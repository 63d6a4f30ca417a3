package com.example.ui.components

/**
 * 网络遮罩的显示状态：无、检测中、网络不佳、NAS 已离线。
 */
enum class NetworkOverlayKind { NONE, CHECKING, NETWORK_SLOW, NAS_OFFLINE }
