package com.example.data

// 文件夹项
data class FolderItem(
    val name: String,       // 文件夹名称
    val path: String,       // 路径
    val count: Int? = null  // 内含文件数（可为 null）
)
