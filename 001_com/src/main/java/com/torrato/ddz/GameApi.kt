package com.torrato.ddz

import java.util.Random

/** 斗地主牌局接口。 */
interface GameApi {

    /**
     * The mode fixes decks, player count, hand size and bottom size.
     */
    val mode: DeckMode

    var phase: Phase

    val players: List<PlayerState>

    fun setMyHand(cards: List<Card>)

    var humanIndex: Int

    var landlord: Int

    var bottom: List<Card>

    var bottomRevealed: Boolean

    val log: List<String>

    var baseScore: Int

    var bombCount: Int

    var settled: Boolean

    var spring: Boolean

    fun player(idx: Int): PlayerState

    fun handOf(idx: Int): List<Card>

    var lastPlayedCards: List<Card>

    var lastPattern: Pattern?

    var lastPlayer: Int

    /**
     * Local moves return a MoveResult. The applyRemote methods apply moves received from the
     * network.
     */
    fun bid(seat: Int, score: Int): MoveResult

    fun play(seat: Int, cards: List<Card>): MoveResult

    fun voidRound()

    var current: Int

    fun playName(seat: Int): String

    var multiplier: Int

    /** 联机：应用远端叫分。 */
    fun applyRemoteBid(seat: Int, bid: Int)

    /** 联机：应用远端出牌。 */
    fun applyRemotePlay(seat: Int, cards: List<Card>, pattern: Pattern)

    /** 联机：应用远端过牌。 */
    fun applyRemotePass(seat: Int)

    /** 联机：应用远端定地主。 */
    fun applyRemoteLandlord(landlord: Int, bottom: List<Card>, base: Int)

    /**
     * Tells whether bidding continues, a landlord is set or cards are redealt.
     */
    fun afterBid(seat: Int): BidOutcome

    /** 联机：应用远端结算。 */
    fun applyRemoteSettle(winnerSide: Int, base: Int, multiplier: Int, spring: Boolean, scores: List<Int>)

    /** 联机：应用远端快照。 */
    fun applyRemoteSnapshot(
        phase: Phase, current: Int, landlord: Int, base: Int, multiplier: Int,
        bids: List<Int>, counts: List<Int>, lastPlayer: Int, lastCards: List<Card>,
    )

    fun callName(seat: Int): String

    fun describePlay(pattern: Pattern): String

    var finalScore: Int

    val highestBid: Int

    val rnd: Random

    var winnerSide: Int

    fun human(): PlayerState

    fun newGame()

    fun pass(seat: Int): MoveResult

    fun setHand(seat: Int, cards: List<Card>)

    /**
     * Per-seat counts, in the same form as those passed to applyRemoteSnapshot.
     */
    fun syncRemoteCounts(counts: List<Int>)
}
