package com.example.data

// 索引更新中时抛出，附带预计剩余秒数
class IndexUpdatingException(
    val etaSeconds: Int,
    message: String
) : Exception(message)
