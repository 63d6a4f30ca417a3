package com.example.ui.screens.chat

import com.example.data.AdminUser

/** Anonymous user items() key lookup: applies [key] to the item at the given index. */
class UserKeyLookup(
    private val key: (AdminUser) -> Any,
    private val items: List<AdminUser>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
