/*
 * Runs one table of twenty-one against a dealer, drawing every card from a shoe that is rebuilt
 * and shuffled with a seeded Random. deal starts a round in the PLAYING phase, and hit and stand
 * mark seats done. Once no seat is left to act, the phase turns to DEALER, where dealerWantsHit
 * tells whether dealerHit should draw again and reveal shows the face-down card. settle then
 * scores the round and moves to SETTLE. Player and dealer actions return a success flag with a
 * message line instead of throwing. applySnapshot overwrites hands, dealer cards and phase, but
 * leaves the shoe and the cumulative score untouched.
 */
package com.torrato.ddz

import java.util.Random

/** 21 点对局：发牌、玩家要牌与停牌、庄家补牌、结算，也可从快照恢复。 */
class BjEngineImpl(
    override val seatCount: Int,
    override val humanIndex: Int,
    names: List<String>,
    seed: Long,
    private val deckCount: Int = 4,
) : BjApi {
    override val seats = List(seatCount) { i -> BjSeat(i, names.getOrElse(i) { "玩家${i + 1}" }) }
    override val dealer = mutableListOf<Card>()
    override var hidden = true
        private set
    override var current = 0
        private set
    override var round = 0
        private set
    /**
     * Sum of every seat's delta, not only the human seat's; settle adds to it and applySnapshot
     * does not reset it.
     */
    override var score = 0 // 所有座位输赢分的累计
        private set
    override var phase = BjPhase.PLAYING
        private set

    private val rnd = Random(seed)
    private var shoe = mutableListOf<Card>() // 牌靴
    init { reshuffle() }

    /** 装入 deckCount 副牌（每副 4 种花色、点数 3..15），再洗牌。 */
    private fun reshuffle() {
        // Ranks 3..15 give 13 ranks in each of 4 suits, which makes 52 cards per deck; the default
        // of 4 decks gives 208.
        shoe = ArrayList(deckCount * 52)
        repeat(deckCount) { d -> for (s in 0 until 4) for (r in 3..15) shoe.add(Card(r, s, d)) }
        shoe.shuffle(rnd)
    }

    private fun draw(): Card {
        // Below 54 cards the whole shoe is rebuilt from full decks and the cards still left are
        // dropped, so a draw never runs out; cards come off the end of the list.
        if (shoe.size < 54) reshuffle()
        return shoe.removeAt(shoe.size - 1)
    }

    /** 发一局：大家轮抽两张，天生二十一点直接停牌。 */
    override fun deal() {
        round++
        seats.forEach { it.clear() }
        dealer.clear(); hidden = true
        // Each seat and then the dealer draws one card, twice over, so the dealer's second card is
        // the last in the list, the one reveal names.
        repeat(2) {
            seats.forEach { it.cards.add(draw()) }
            dealer.add(draw())
        }
        // A natural twenty-one needs no action, so it is marked done before the first seat to act
        // is chosen.
        seats.forEach { if (it.blackjack) it.done = true }
        phase = BjPhase.PLAYING
        current = firstToAct()
        // If every seat was dealt a blackjack, play goes straight to the dealer phase with current
        // set to -1.
        if (current < 0) startDealer()
    }

    private fun firstToAct(): Int {
        // Seats act in index order: the turn goes to the lowest seat that is not yet done.
        seats.forEachIndexed { i, s -> if (!s.done) return i }
        return -1
    }

    private fun advance() {
        val next = firstToAct()
        if (next < 0) startDealer() else current = next
    }

    // === 玩家动作 ===

    override fun hit(seat: Int): Pair<Boolean, String> {
        if (phase != BjPhase.PLAYING) return false to "这一局已经不是玩家要牌的阶段了。"
        if (seat !in seats.indices) return false to "没有这个位子。"
        val s = seats[seat]
        if (s.done) return false to "${s.name}已经停牌了。"
        s.cards.add(draw())
        var line = "${s.name}要了一张${BjImpl.cardName(s.cards.last())}，现在是${BjImpl.say(s)}。"
        if (s.busted) {
            s.done = true
            line += " 超过 21 点，爆了。"
            // Any seat may act, but the turn only moves on when the acting seat is the current
            // one.
            if (seat == current) advance()
        } else if (s.value == 21) {
            s.done = true
            line += " 正好 21 点，自动停手。"
            if (seat == current) advance()
        }
        return true to line
    }

    override fun stand(seat: Int): Pair<Boolean, String> {
        if (phase != BjPhase.PLAYING) return false to "这一局已经不是玩家要牌的阶段了。"
        if (seat !in seats.indices) return false to "没有这个位子。"
        val s = seats[seat]
        if (s.done) return false to "${s.name}已经停牌了。"
        s.done = true
        if (seat == current) advance()
        return true to "${s.name}停牌，${BjImpl.say(s)}。"
    }

    override fun botWantsHit(seat: Int): Boolean {
        val s = seats.getOrNull(seat) ?: return false
        // Bots draw below 17 and stand from 17 up, whether the hand is soft or hard.
        return !s.done && !s.busted && s.value < 17
    }

    private fun startDealer() { phase = BjPhase.DEALER; current = -1 }

    // === 庄家 ===

    /** 翻开扣着的那张。 */
    override fun reveal(): Pair<Boolean, String> {
        if (!hidden) return false to "庄家的牌已经翻开了。"
        hidden = false
        return true to "庄家翻开扣着的那张，是${BjImpl.cardName(dealer.last())}。庄家现在是${BjImpl.value(dealer)} 点。"
    }

    override fun dealerHit(): Pair<Boolean, String> {
        if (phase != BjPhase.DEALER) return false to "现在不是庄家补牌的阶段。"
        dealer.add(draw())
        var line = "庄家要了一张${BjImpl.cardName(dealer.last())}，现在是 ${BjImpl.value(dealer)} 点。"
        if (BjImpl.value(dealer) > 21) line += " 庄家爆了。"
        return true to line
    }

    /**
     * value counts an ace as 11 whenever that stays within 21, so the dealer stands on a soft 17.
     */
    override fun dealerWantsHit(): Boolean = phase == BjPhase.DEALER && BjImpl.value(dealer) < 17

    // === 结算 ===

    /** 逐个座位和庄家比：输赢各一分，黑杰克赢两分；所有座位的输赢计入累计分。 */
    override fun settle(): List<String> {
        // A second call returns nothing and leaves score unchanged, so each round is counted only
        // once.
        if (phase == BjPhase.SETTLE) return emptyList()
        hidden = false
        phase = BjPhase.SETTLE
        val dv = BjImpl.value(dealer)
        val ddj = dealer.size == 2 && dv == 21
        val lines = mutableListOf<String>()
        lines += if (dv > 21) "庄家 $dv 点，爆了。" else if (ddj) "庄家 21 点，黑杰克。" else "庄家 $dv 点。"
        var total = 0
        for (s in seats) {
            // Order matters: a busted seat loses even when the dealer also busts. When both sides
            // hold blackjack, none of the branches before else matches, so a seat with A-K against
            // a dealer's A-Q is a push with delta 0.
            var (delta, why) = when {
                s.busted -> -1 to "爆了，输一分"
                s.blackjack && !ddj -> 2 to "黑杰克，赢两分"
                dv > 21 -> 1 to "庄家爆了，赢一分"
                ddj && !s.blackjack -> -1 to "庄家是黑杰克，输一分"
                s.value > dv -> 1 to "比庄家大，赢一分"
                s.value < dv -> -1 to "比庄家小，输一分"
                else -> 0 to "和庄家一样大，平局"
            }
            s.delta = delta; total += delta; s.result = why
            lines += "${s.name} ${BjImpl.say(s)}，$why。"
        }
        score += total
        // The summary reports only the human seat's delta, even though score grew by the total of
        // all seats.
        lines += "这一局你" + when {
            seats[humanIndex].delta > 0 -> "赢了 ${seats[humanIndex].delta} 分。"
            seats[humanIndex].delta < 0 -> "输了 ${-seats[humanIndex].delta} 分。"
            else -> "打平，不输不赢。"
        } + "累计 ${score} 分。"
        return lines
    }

    // === 恢复 ===

    override fun applySnapshot(dealer: List<Card>, hidden: Boolean, current: Int, round: Int, hands: List<List<Card>>, done: List<Boolean>, phaseOrdinal: Int) {
        this.dealer.clear(); this.dealer.addAll(dealer)
        this.hidden = hidden; this.current = current; this.round = round
        for (i in seats.indices) {
            // Missing hands become empty and missing done flags become false; the delta and result
            // from the last settle are kept.
            seats[i].cards.clear(); seats[i].cards.addAll(hands.getOrNull(i).orEmpty())
            seats[i].done = done.getOrNull(i) ?: false
        }
        // An out-of-range phase ordinal falls back to PLAYING.
        phase = BjPhase.entries.getOrElse(phaseOrdinal) { BjPhase.PLAYING }
    }

    override fun turnLine(): String = when (phase) {
        // Relies on current being a valid seat index whenever the phase is PLAYING.
        BjPhase.PLAYING -> "轮到${seats[current].name}要牌。"
        BjPhase.DEALER -> "轮到庄家要牌。"
        BjPhase.SETTLE -> "这一局已经结算了。"
    }

    override fun phaseName(): String = when (phase) {
        BjPhase.PLAYING -> "玩家要牌"
        BjPhase.DEALER -> "庄家补牌"
        BjPhase.SETTLE -> "结算"
    }
}
