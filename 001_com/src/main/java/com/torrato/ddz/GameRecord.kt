/*
 * Holds one game's table id, creation time, game fields, round, seats and note.
 */
package com.torrato.ddz

class GameRecord(
    val tableId: Int, val createdAt: Long, val game: String,
    val gameId: String, val round: Int, val seatCount: Int, val note: String
)
