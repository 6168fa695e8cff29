/*
 * Immutable record of a game's seat, id, player limits and note.
 */
package com.torrato.ddz

class GameInfo2(
    val seat: Int,
    val timestamp: Long,
    val game: String,
    val gameId: String,
    val maxPlayers: Int,
    val minPlayers: Int,
    val note: String,
)
