package com.torrato.ddz

/**
 * 一个座位的玩家状态。[bid] 为 -1 表示还没叫，0 表示不叫；[finished] 为 1 表示已出完牌；
 * [score] 为本局结算得分。
 */
class PlayerState(val index: Int, val name: String, val human: Boolean) {
    val hand: MutableList<Card> = mutableListOf()
    var bid = -1
    var isLandlord = false
    var lastAction = ""
    var finished = 0
    var playedCount = 0
    var score = 0
}
