package com.example.ui.screens.chat

import com.example.data.AdminUser

/** Anonymous user items() content-type lookup: applies [contentType] to the item at the given index. */
class UserContentTypeLookup(
    private val contentType: (AdminUser) -> Any?,
    private val items: List<AdminUser>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
