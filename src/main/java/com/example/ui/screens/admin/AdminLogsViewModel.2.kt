package com.example.ui.screens.admin

import com.example.data.AdminLogPage

/** 向上取整的總頁數，至少為 1；size 不為正時視為單頁。 */
internal fun computeTotalPages(total: Int, size: Int): Int =
    if (size > 0) maxOf(1, ((total + size - 1) / size)) else 1

/**
 * Rewraps any page as AdminLogPage<Any>, keeping every paging field; items is cast, not copied.
 */
internal fun AdminLogPage<*>.toAnyPage(): AdminLogPage<Any> =
    AdminLogPage(
        items = items as List<Any>,
        total = total,
        page = page,
        size = size,
        totalPages = totalPages,
        remotePaged = remotePaged,
    )
