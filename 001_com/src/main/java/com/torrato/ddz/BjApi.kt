package com.torrato.ddz

/** 21 点牌局接口。 */
interface BjApi {

    /** 庄家手牌。 */
    val dealer: List<Card>

    /** 庄家是否仍有暗牌。 */
    val hidden: Boolean

    /** 当前座位索引。 */
    val current: Int

    /**
     * Round counter, also written by applySnapshot.
     */
    val round: Int

    /** 各座位。 */
    val seats: List<BjSeat>

    /** 庄家是否要牌。 */
    fun dealerWantsHit(): Boolean

    fun turnLine(): String

    /** 电脑座位是否要牌。 */
    fun botWantsHit(seat: Int): Boolean

    /** 发牌。 */
    fun deal()

    /** 要牌。 */
    fun hit(seat: Int): Pair<Boolean, String>

    /** 停牌。 */
    fun stand(seat: Int): Pair<Boolean, String>

    /** 庄家要牌。 */
    fun dealerHit(): Pair<Boolean, String>

    /**
     * 一次性写入牌与进度。
     */
    fun applySnapshot(
        dealer: List<Card>, hidden: Boolean, current: Int, round: Int,
        hands: List<List<Card>>, done: List<Boolean>, phaseOrdinal: Int,
    )

    /** 开牌。 */
    fun reveal(): Pair<Boolean, String>

    /**
     * One of PLAYING, DEALER or SETTLE.
     */
    val phase: BjPhase

    /** 结算，返回文段列表。 */
    fun settle(): List<String>

    /**
     * Current phase as text.
     */
    fun phaseName(): String

    val humanIndex: Int

    val score: Int

    val seatCount: Int
}
