package com.torrato.ddz

/**
 * Events returned by tick. Fall carries no data, while the other events carry metres or score
 * values.
 */
sealed class JumpEv {
    class Meter(val m: Int) : JumpEv()
    object Fall : JumpEv()
    class Landed(val hit: JumpHit, val gain: Int, val score: Int, val combo: Int) : JumpEv()
    //  奖励块加分
    class BoxBonus(val gain: Int, val score: Int) : JumpEv()
}
