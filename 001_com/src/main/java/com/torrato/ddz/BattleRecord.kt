/*
 * Holds one game mode's tallies and turns them into a single comma-joined Chinese summary line.
 */
package com.torrato.ddz

class BattleRecord(
    val game: String,
    val name: String,
    val rounds: Int,
    val wins: Int,
    val losses: Int,
    val bestScore: Int,
    val netScore: Int,
    val timestamp: Long
) {
    fun summarize(): String {
        // Zero or negative rounds short-circuit here, so the score fields are ignored.
        if (rounds <= 0) return "这个玩法还没打过"
        // Wins and losses are shown only when at least one was recorded; rounds 5, wins 0, losses
        // 0 gives just the rounds clause.
        val winPart = if (wins + losses > 0) {
            "打了 $rounds 局，赢 $wins 局，输 $losses 局"
        } else {
            "打了 $rounds 局"
        }
        val parts = mutableListOf<String>()
        if (bestScore != 0) {
            // A negative bestScore keeps its sign (-3 prints as "-3 分"), while netScore below is
            // printed as an absolute value.
            val prefix = if (bestScore > 0) "单局最高 " else "单局最少 "
            parts += "$prefix$bestScore 分"
        }
        if (netScore != 0) {
            val prefix = if (netScore > 0) "这些局净赚 " else "这些局净亏 "
            parts += "$prefix${Math.abs(netScore)} 分"
        }
        val summaryPart = parts.joinToString("，")
        return if (summaryPart.isNotEmpty()) "$winPart，$summaryPart" else winPart
    }
}
