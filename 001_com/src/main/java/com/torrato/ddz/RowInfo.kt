/*
 * Holds one leaderboard row and builds its spoken line.
 */
package com.torrato.ddz

// 排行榜的一行
class RowInfo(
    val rank: Int,
    val score: Int,
    val uid: String,
    val nick: String,
    val username: String,
    val isMe: Boolean
) {

    fun describe(): String {
        val id = displayName()
        val chi = if (isMe) "，这是你" else ""
        // Example: rank 3, score 120, blank nick and username, uid "42" and isMe false give "第 3
        // 名，编号 42，120 分".
        return StringBuilder().append("第 ").append(rank).append(" 名，").append(id).append(chi).append("，")
            .append(score).append(" 分").toString()
    }

    // 昵称为空用用户名，都为空则用编号
    fun displayName(): String {
        // isBlank also treats a whitespace-only nick as empty.
        val name = if (nick.isBlank()) username else nick
        return if (name.isBlank()) "编号 $uid" else name
    }
}
