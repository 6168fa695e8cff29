/*
 * Holds one player's mutable score row and turns it into display phrases.
 */
package com.torrato.ddz

// 成绩表的一行：一个玩家的状态。
class JBRow(
    val pid: String,            // 玩家 id
    val seat: Int,              // 座位，从 0 起
    var name: String,           // 显示名
    var score: Int = 0,         // 当前分
    var jumped: Int = 0,        // 跳过的方块数
    var combo: Int = 0,         // 最高连击
    var done: Boolean = false,
    var abandoned: Boolean = false // 没打完就结束
) {
    // 详情文案
    fun detail(): String = if (jumped > 0)
        "跳过 ${jumped} 个方块，最高连击 ${combo}" else "一个方块都没跳过去"

    fun stateWord(): String = when {
        // abandoned is tested before done, so a row with both flags reads as not finished.
        abandoned -> "，没打完"
        done -> "，已完成"
        else -> "，还在玩"
    }

    /**
     * seat is zero-based, so seat 0 displays as "1 号位".
     */
    fun who(): String = "${seat + 1} 号位，$name"
}
