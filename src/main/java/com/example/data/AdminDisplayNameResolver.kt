/*
 * Turns admin usernames into neutral labels for ordinary users and keeps them in a thread-safe map
 * keyed by lowercased username. refresh must run before displayNameFor can return a label; until
 * then callers get null and can use fallbackDisplayName.
 */
package com.example.data

import java.util.concurrent.ConcurrentHashMap

/**
 * 普通用户看到的管理员显示名：不露出管理员的真实用户名。只有一位管理员时显示「管理员」，
 * 多位时按用户名排序依次编号（管理员1、管理员2…）。结果按用户名（不区分大小写）缓存。
 */
object AdminDisplayNameResolver {

    private val cache = ConcurrentHashMap<String, String>()

    /** 为这些管理员用户名生成显示名并记入缓存，返回 用户名 → 显示名。 */
    fun refresh(usernames: List<String>): Map<String, String> {
        // Blank names are dropped, case variants collapse to the first one seen, and the rest are
        // sorted case-insensitively; e.g. ["bob", "Alice", "BOB"] gives ["Alice", "bob"], labelled
        // 管理员1 and 管理员2.
        val admins = usernames.filter { it.isNotBlank() }.distinctBy { it.lowercase() }.sortedBy { it.lowercase() }
        val resolved = admins.withIndex().associate { (i, name) ->
            name to if (admins.size == 1) fallbackDisplayName(name) else fallbackDisplayName(name) + (i + 1)
        }
        // Entries are never removed, so a name missing from a later refresh keeps its old label.
        resolved.forEach { (name, display) -> cache[name.lowercase()] = display }
        return resolved
    }

    /** 缓存中的显示名；还没解析过时为 null。 */
    fun displayNameFor(username: String): String? = cache[username.lowercase()]

    /**
     * Returns the same label for every username; refresh appends the 1-based index only when there
     * are several admins.
     */
    fun fallbackDisplayName(username: String): String = "管理员"
}
