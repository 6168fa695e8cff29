/*
 * Builds display text: own messages come first, other keys starting with "b" become system notices
 * (title shown if non-blank), the rest admin messages.
 */
package com.torrato.ddz

/**
 * 聊天/通知消息：非本人消息中 key 以 b 开头为系统通知（可带标题），其余为管理员消息。
 */
internal class ChatPayload(
    val key: String,
    val fromSelf: Boolean,
    val body: String,
    val title: String,
    val timestamp: Long,
) {
    fun toDisplayText(): String = when {
        fromSelf -> "你说：$body"
        key.startsWith("b") -> if (title.isBlank()) "系统通知：$body" else "系统通知 $title：$body"
        else -> "管理员说：$body"
    }
}
