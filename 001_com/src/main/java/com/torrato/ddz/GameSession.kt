/*
 * Wraps a GameApi and exposes its seats, cards, phase and scores through read-only properties and
 * methods that each forward to it. The api is built lazily on first use from the session, seed and
 * seat, so no game setup runs at construction.
 */
package com.torrato.ddz

class GameSession(
    val mode: DeckMode,
    seed: Long,
    val extraCards: List<Any>? = null,
    seat: Int = 0
) {
    val humanIndex2: Int
        get() = api.humanIndex

    val landlord2: Int
        get() = api.landlord

    val bottom2: List<Card>
        get() = api.bottom

    val players2: List<PlayerState>
        get() = api.players

    val current2: Int
        get() = api.current

    val lastPlayer2: Int
        get() = api.lastPlayer

    val lastPattern2: Pattern?
        get() = api.lastPattern

    val lastPlayedCards2: List<Card>
        get() = api.lastPlayedCards

    val phase2: Phase
        get() = api.phase
    val baseScore2: Int
        get() = api.baseScore
    val multiplier2: Int
        get() = api.multiplier

    val finalScore2: Int get() = api.finalScore

    fun getPlayer(index: Int): PlayerState = api.player(index)

    fun humanPlayer(): PlayerState = api.human()

    fun callNameAt(seat: Int): String = api.callName(seat)

    fun playNameAt(seat: Int): String = api.playName(seat)

    fun play2(seat: Int, cards: List<Card>): MoveResult = api.play(seat, cards)

    fun phase(): Phase = api.phase

    fun currentSeat(): Int = api.current

    /** "2 号位 电脑1": the seat number and the name the table uses. */
    fun seatLabel(seat: Int): String = "${seat + 1} 号位 ${playNameAt(seat)}"

    /**
     * Kotlin's default lazy builds this once; seed and seat are read only here, since they are not
     * stored as properties.
     */
    val api: GameApi by lazy { OpenGameLambda(this, seed, seat)() }
}
