/*
 * Holds one points entry; records with equal values always share a hash, while records that differ
 * but share a cid collide.
 */
package com.torrato.ddz

/**
 * 单次积分记录。所有字段都参与 equals，hashCode 只取 cid。
 */
class PointsRecord(
    val delta: Int,
    val jumpBest: Int,
    val cid: String,
    val game: String,
    val note: String,
    val facts: String,
    val ddzWin: Boolean,
    val ddzLose: Boolean,
) {
    override fun equals(other: Any?): Boolean =
        other is PointsRecord &&
        other.cid == cid && other.game == game &&
        other.delta == delta && other.jumpBest == jumpBest &&
        other.ddzWin == ddzWin && other.ddzLose == ddzLose &&
        other.note == note && other.facts == facts

    /**
     * Consistent with equals, because equal records always have an equal cid.
     */
    override fun hashCode(): Int = cid.hashCode()
}
