/*
 * Plain holder of a player's name, uid, level and three flags.
 */
package com.torrato.ddz

internal class PlayerInfo(
    val name: String,
    val uid: String,
    val level: Int,
    val enabled: Boolean,
    val muted: Boolean,
    val locked: Boolean,
)
