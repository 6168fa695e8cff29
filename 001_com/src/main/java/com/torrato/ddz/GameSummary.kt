package com.torrato.ddz

/** One rank board as the server returns it (/api/rank/list): the rows plus my own place and score. */
data class GameSummary(
    val game: String,
    val name: String,
    val count: Int,
    val rows: List<RankRow>,
    val myRank: Int,
    val myScore: Int,
)

/** One line of a rank board: place, who, and the points. */
data class RankRow(
    val rank: Int,
    val uid: String,
    val nick: String,
    val username: String,
    val score: Int,
    val isMe: Boolean,
)
