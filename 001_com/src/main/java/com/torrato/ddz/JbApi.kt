/*
 * Declares the contract for a room's player score table: the local player's row, the whole table
 * and its ranking, start and finish bookkeeping, text encoding, and overtake detection that yields
 * JBEv.Overtook and JBEv.Overtaken events.
 */
package com.torrato.ddz

// 房间内各玩家成绩表的接口。
interface JbApi {
    // 自己
    val myPid: String
    fun me(): JBRow?
    fun myRank(): Int
    fun topScore(): Int
    fun setMine(score: Int, jumped: Int, combo: Int, done: Boolean)

    fun table(): List<JBRow>
    fun size(): Int
    fun doneCount(): Int
    fun allDone(): Boolean
    fun rank(): List<JBRow>

    fun init(seats: List<JBRow>, startTicks: Long)
    fun empty(): Boolean

    /**
     * applyTable also returns JBEv values, so merging an incoming table can report overtakes.
     */
    fun applyTable(incoming: List<JBRow>): List<JBEv>
    fun put(pid: String, score: Int, jumped: Int, combo: Int, done: Boolean, abandoned: Boolean = false)
    fun saw(pid: String, ticks: Long)
    fun finish(pid: String, abandoned: Boolean = false): Boolean
    fun finishMine(): Boolean
    fun finishRemaining(): Int
    val started: Boolean
    val startedAt: Long
    fun silence(pid: String, ticks: Long): Long

    fun encode(): String
    fun encodeAll(): String

    // 检测
    fun detect(): List<JBEv>

    fun clear()
    val finalized: Boolean
    fun markFinalized()
    fun syncPrev()
}
