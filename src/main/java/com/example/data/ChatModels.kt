/*
 * Data types for the chat screens, plus the rule that names the other party: an admin viewer sees
 * the partner's remark or username, an ordinary user sees the admin display name. Either way, a
 * blank preferred text falls back to the username.
 */
package com.example.data

/** 一个聊天会话：对方用户与最后一条消息。 */
data class ChatSession(
    val userId: String,
    val username: String,
    val remark: String? = null,
    val isAdmin: Boolean = false,
    val lastMessage: String = "",
    val lastTime: String = "",
    val unreadCount: Int = 0
) {
    /**
     * The isAdmin parameter is the viewer's role and shadows the session's own isAdmin property.
     */
    fun getDisplayNameFor(isAdmin: Boolean, adminDisplayName: String?): String =
        resolvePartnerDisplayName(username = username, remark = remark, isAdmin = isAdmin, adminDisplayName = adminDisplayName)
}

data class ChatMessage(
    val id: String,
    val senderId: String,
    val content: String,
    val createdAt: String,
    val isSelf: Boolean
)

/**
 * 对方的显示名：管理员看到备注（无备注时用户名），普通用户看到管理员的显示名。
 */
fun resolvePartnerDisplayName(username: String, remark: String?, isAdmin: Boolean, adminDisplayName: String?): String =
    if (isAdmin) remark?.takeIf { it.isNotBlank() } ?: username
    else adminDisplayName?.takeIf { it.isNotBlank() } ?: username

/** 角标文字：超过 99 显示 "99+"。 */
fun formatBadgeText(count: Int): String = if (count > 99) "99+" else count.toString()
