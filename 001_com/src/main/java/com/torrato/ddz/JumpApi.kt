/*
 * Declares the jump game's read-only state (score, combo, blocks, player position, phase, charge
 * and landing values) and its controls: begin, cancel or release a charge, reset, abort, and tick,
 * which takes a time step and returns a list of JumpEv events.
 */
package com.torrato.ddz

interface JumpApi {
    val bestCombo: Int
    val blocks: ArrayList<JumpBlock>
    val charge: Float
    val combo: Int
    val cur: JumpBlock
    val curIndex: Int
    val fallDrop: Float
    val flyT: Float
    val jumped: Int
    val landMs: Float
    val lastGain: Int
    val lastHit: JumpHit
    val lastOff: Float
    val lastShort: Boolean
    val needForNext: Float
    val next: JumpBlock
    val phase: JumpPhase
    val px: Float
    val py: Float
    val score: Int
    /**
     * slowMode is the only mutable property, so callers can switch it while every other value
     * changes only through the methods.
     */
    var slowMode: Boolean
    val squash: Float
    fun abort()
    fun beginCharge(ms: Float = 0f): Boolean
    fun boxRemainMs(): Float
    fun canCharge(): Boolean
    fun cancelCharge()
    fun chargeMeters(): Float
    fun flyEase(): Float
    fun flyPosX(): Float
    fun flyPosY(): Float
    fun flyXAt(u: Float): Float
    fun flyYAt(u: Float): Float
    fun landBounce(): Float
    fun landBusy(): Boolean
    fun metersToNext(): Int
    fun release(): Boolean
    fun reset()
    fun tick(dt: Float): List<JumpEv>
}
