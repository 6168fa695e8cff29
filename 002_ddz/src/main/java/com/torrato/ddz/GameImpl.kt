/*
 * Runs a card game where players bid for landlord, the bottom cards go to the winner, and then
 * players take turns beating the previous play. The engine serves both local play and online play
 * through the GameApi interface. For local play, newGame deals and opens bidding. Each bid must be
 * followed by afterBid for the same seat until settleLandlord starts play. After that, play and
 * pass drive applyPlay, advance and finishGame. For online play, the applyRemote* and set* methods
 * write server results into the same shared fields (phase, current, lastPattern, lastPlayer,
 * multiplier). Other seats then hold placeholder cards that only track how many cards each player
 * has.
 */
package com.torrato.ddz

import java.util.Random
import kotlin.math.abs

/**
 * 整局游戏状态机（单机 / 联机共用，均作为 [GameApi] 实现）。
 *
 * 规则：
 *  - 随机选出先叫分者，叫分最高者为地主；叫到 3 分直接定地主；全员不叫 → 重新发牌。
 *  - 地主获得底牌，并入其手牌。
 *  - 若一轮其余玩家均不要，上一手出牌者可重新自由出牌。
 *  - 任一方出完手牌即该方胜，按"底分 × 倍数"计分：
 *    - 地主胜：每个农民各输 底分×倍，地主赢 (人数-1)×底分×倍；
 *    - 农民胜：地主输 (人数-1)×底分×倍，每个农民各赢 底分×倍。
 *  - 倍数：每出一个炸弹 ×2；春天 ×2（地主胜且农民从未出过牌，或农民胜且地主只出过一手）；上限 [MULT_CAP]。
 */
class GameImpl(
    override val mode: DeckMode,
    seed: Long,
    private val names: List<String>? = null,
    humanIdx: Int = 0,
) : GameApi {

    /**
     * The generator is seeded, so the same seed gives the same shuffle and the same first bidder.
     */
    override val rnd = Random(seed)
    override val players: MutableList<PlayerState> = mutableListOf()

    /** 本机操控的玩家座位号。 */
    override var humanIndex: Int = humanIdx.coerceIn(0, (mode.playerCount - 1).coerceAtLeast(0))

    /** 当前阶段。 */
    override var phase: Phase = Phase.IDLE

    /**
     * Stays empty until newGame deals. It is then the deck's remainder after every hand is dealt.
     */
    override var bottom: List<Card> = emptyList()

    /** 地主玩家下标；未确定时为 -1。 */
    override var landlord: Int = -1

    /**
     * The seat whose turn it is. afterBid, settleLandlord and advance move it; applyRemoteSnapshot
     * overwrites it.
     */
    override var current: Int = 0

    /** 最后一手的牌型；null 表示本轮尚无人出牌。 */
    override var lastPattern: Pattern? = null

    /**
     * Seat of the last accepted play, or -1 before anyone has played. play and pass compare it
     * with the acting seat to detect a free lead.
     */
    override var lastPlayer: Int = -1

    /** 最后一手的牌（降序排列）。 */
    override var lastPlayedCards: List<Card> = emptyList()

    /**
     * Set from the winning bid, so it ranges from 1 to 3 in local play.
     */
    override var baseScore = 1
    /**
     * Starts at 1 and only changes through bumpMult or a server value.
     */
    override var multiplier = 1

    /** 已出炸弹数量。 */
    override var bombCount = 0

    /** 对局是否已结算。 */
    override var settled = false

    /** 赢家阵营：+1 地主 / -1 农民；未结束为 0。 */
    override var winnerSide = 0

    /** 是否触发春天。 */
    override var spring = false

    /** 底牌是否已亮出。 */
    override var bottomRevealed = false

    /** 本机玩家本局得分。 */
    override var finalScore = 0

    // --- 倍数上限 ---
    val MULT_CAP = 2048

    /** 对局日志。 */
    override val log: ArrayList<String> = ArrayList()

    /**
     * Seat i is stored at list position i, so players[i].index == i, which the lookups below
     * depend on.
     */
    init {
        // 按座位建立玩家；未给名字时座位 0 叫"我"，其余叫"电脑N"。
        for (i in 0 until mode.playerCount) {
            // A missing or blank name falls back to a default, so names may be shorter than the
            // seat count.
            val name = names?.getOrNull(i)?.takeIf { !it.isBlank() } ?: if (i == 0) "我" else "电脑$i"
            players.add(PlayerState(i, name, i == humanIndex))
        }
    }

    /** 本机操控的玩家。 */
    override fun human(): PlayerState = players[humanIndex]

    /**
     * Wraps any integer to a seat. With 3 players, -1 gives (-1 % 3 + 3) % 3 = 2.
     */
    override fun player(i: Int): PlayerState = players[(i % players.size + players.size) % players.size]

    /** 玩家称呼，本机操控的玩家自称"你"。 */
    override fun callName(i: Int): String = if (i == humanIndex) "你" else player(i).name

    /** 玩家称呼，必要时带"地主"头衔（如"地主电脑2"）。 */
    override fun playName(i: Int): String {
        val base = callName(i)
        // The landlord title is added only for other players, never for the local seat.
        return if (i == landlord && i != humanIndex) "地主$base" else base
    }

    /** 获得本手最高已叫分数（0 表示无人叫分）。 */
    override val highestBid: Int get() = (players.maxOfOrNull { it.bid } ?: 0).coerceAtLeast(0)

    /** 发牌：洗牌、摸手牌与底牌，随机选出第一个叫分者，进入叫分阶段。 */
    override fun newGame() {
        // Resets every per-round field before dealing, so newGame can follow a settled, voided or
        // unfinished round.
        phase = Phase.IDLE
        settled = false
        winnerSide = 0
        bottomRevealed = false
        landlord = -1
        lastPattern = null
        lastPlayer = -1
        lastPlayedCards = emptyList()
        baseScore = 1
        multiplier = 1
        bombCount = 0
        spring = false
        finalScore = 0
        log.clear()

        // Uses the seeded generator, so the deal is repeatable for a given seed.
        val deck = Cards.shuffled(mode, rnd)
        players.forEach {
            it.hand.clear()
            // A bid of -1 means "not yet bid". afterBid treats any remaining -1 as a bidder still
            // to come.
            it.bid = -1
            it.isLandlord = false
            it.lastAction = ""
            it.finished = 0
            it.playedCount = 0
        }
        // Hands are dealt in consecutive blocks of handCount per seat. Whatever follows the last
        // block becomes the bottom.
        var idx = 0
        players.forEach { p ->
            repeat(mode.handCount) { p.hand += deck[idx++] }
        }
        // toList copies the subList view, so bottom does not keep a view on the shuffled deck.
        bottom = deck.subList(idx, deck.size).toList()

        // 随机决定第一个叫分者。
        current = rnd.nextInt(mode.playerCount)
        // Bidding begins at a random seat rather than seat 0.
        phase = Phase.BIDDING
        log += "开始发牌。每人${mode.handCount}张，底牌${mode.bottomCount}张。"
        log += "由${callName(current)}先叫分。"
    }

    /** 当前手牌（只读）。 */
    override fun handOf(index: Int): List<Card> = players[index].hand

    /**
     * 叫分：score 为 0/1/2/3（0 表示不叫）。
     * 返回成功或带错误提示的结果。
     */
    override fun bid(index: Int, score: Int): MoveResult {
        if (phase != Phase.BIDDING) return MoveResult(false, "现在不是叫分阶段")
        val p = players[index]
        val high = highestBid
        // 叫分 score 必须严格大于当前最高（不叫只处理 0）。含 1 分在内，最低要 1 分。
        if (score != 0 && score <= high) {
            return MoveResult(false, if (high <= 0) "叫分必须至少 1 分" else "叫分必须高于${high}分")
        }
        // Because a non-zero bid must beat the current high, positive bids rise strictly. After 1
        // then 2, a further 2 is rejected, while 0 is always accepted.
        p.bid = score
        if (score > 0) {
            // The latest positive bidder is always the current highest, so landlord and baseScore
            // track the leader as bids arrive.
            baseScore = score
            landlord = index
        }
        return MoveResult(true)
    }

    /**
     * 推进叫分：若叫到了 3 分，或所有玩家都已叫过且有人叫分，进入出牌阶段并由地主先出；
     * 若还有人未叫，轮到下一位玩家。无人叫分则返回 [BidOutcome.REDEAL] 由上层触发重新发牌。
     */
    override fun afterBid(index: Int): BidOutcome {
        val called = players.count { it.bid > 0 }
        // A bid of 3 ends bidding at once, even if later seats still hold -1.
        if (baseScore >= 3) return settleLandlord()
        // A seat that answered 0 is no longer pending; only seats still at -1 count.
        val pending = players.any { it.bid < 0 }
        if (pending) {
            // 轮到下一位玩家叫分。
            current = (index + 1) % players.size
            return BidOutcome.CONTINUE
        }
        // 所有人都叫过了。按最高分决定地主。
        if (called == 0) return BidOutcome.REDEAL
        if (called > 0) {
            // At least one positive bid exists here, which is why the non-null assertion holds.
            val best = players.filter { it.bid > 0 }.maxByOrNull { it.bid }!!
            landlord = best.index
            baseScore = best.bid
            return settleLandlord()
        }
        current = (index + 1) % players.size
        return BidOutcome.CONTINUE
    }

    /** 确认地主并进入出牌阶段。 */
    private fun settleLandlord(): BidOutcome {
        players.forEach { p -> p.isLandlord = (p.index == landlord) }
        // The bottom cards join the landlord's hand. The hand can then exceed handCount by
        // bottomCount.
        players[landlord].hand += bottom
        bottomRevealed = true
        phase = Phase.PLAYING
        current = landlord
        // Clearing the last play makes the landlord's first move a free lead. pass refuses it
        // because lastPattern is null.
        lastPattern = null
        lastPlayer = -1
        log += "${callName(landlord)}是地主，底分${baseScore}分。"
        log += "底牌是" + bottom.joinToString("、") { it.shortText() } + "。"
        return BidOutcome.LANDLORD_SET
    }

    /**
     * 玩家出牌。cards 为选中的手牌。返回结果（成功时含识别出的牌型）；
     * 不成功表示不允许，调用方据此给用户反馈。
     */
    override fun play(index: Int, cards: List<Card>): MoveResult {
        if (phase != Phase.PLAYING) return MoveResult(false, "现在不是出牌阶段")
        if (index != current) return MoveResult(false, "还没轮到你")
        if (cards.isEmpty()) return MoveResult(false, "你没有选牌")
        val p = players[index]
        // Checks each selected card by equality against the hand before the pattern is even
        // recognized.
        if (cards.any { it !in p.hand }) return MoveResult(false, "你手里没有这些牌")
        val pat = PatternRules.recognize(cards, mode) ?: return MoveResult(false, "这不是合法的牌型")
        // Everyone else passed back to this seat, so the player may lead anything and null is
        // passed as the target.
        val freeStart = lastPlayer == index
        val target = if (freeStart) null else lastPattern
        if (!PatternRules.beats(pat, target)) return MoveResult(false, "压不过上家的牌")
        applyPlay(index, pat, cards)
        return MoveResult(true, "", pat)
    }

    /** 不要（过）。当且仅当存在上家时可pass。 */
    override fun pass(index: Int): MoveResult {
        if (phase != Phase.PLAYING) return MoveResult(false, "现在不是出牌阶段")
        if (index != current) return MoveResult(false, "还没轮到你")
        // A seat cannot pass when it leads a new round, either as the first play or after everyone
        // passed back to it.
        if (lastPlayer == index || lastPattern == null) {
            return MoveResult(false, "你是本轮首家，必须出牌")
        }
        players[index].lastAction = "不要"
        advance()
        return MoveResult(true)
    }

    /** 真正落实一手牌：从手牌移除、更新计数、处理炸弹倍数、判定胜负。 */
    private fun applyPlay(index: Int, pat: Pattern, cards: List<Card>) {
        val p = players[index]
        // Removes every hand card equal to a played card.
        p.hand.removeAll { c -> cards.any { it == c } }
        p.lastAction = describePlay(pat)
        // playedCount feeds the spring checks in finishGame.
        p.playedCount++
        lastPattern = pat
        lastPlayer = index
        lastPlayedCards = Cards.sortDesc(cards)
        if (pat.isBomb) {
            bombCount++
            bumpMult()
        }
        log += "${callName(index)}出${describePlay(pat)}。"
        // An empty hand ends the round immediately; the turn does not advance.
        if (p.hand.isEmpty()) {
            p.finished = 1
            finishGame(index)
        } else {
            if (p.hand.size <= 2) {
                // 剩两张及以下时报牌。
                log += "${callName(index)}只剩${p.hand.size}张牌了！"
            }
            advance()
        }
    }

    /** 顺位向下一个可出牌的玩家移动。 */
    private fun advance() {
        val n = players.size
        // Tries seats current+1 through current+n in order, skipping finished ones. If all are
        // finished, current stays unchanged.
        for (i in 1..n) {
            val next = (current + i) % n
            if (players[next].finished == 0) {
                current = next
                // 一轮无人接牌：回到上一手出牌者，由其自由出牌。
                if (current == lastPlayer) {
                    // Play has come back around to the last player, so the next play is a free
                    // lead and pass is refused.
                    lastPattern = null
                }
                return
            }
        }
    }

    /** 整局结束：计分、乘倍、春天判定。 */
    private fun finishGame(winnerIndex: Int) {
        phase = Phase.SETTLED
        settled = true
        // The side is decided by the landlord flag, not by the seat number.
        val landlordWon = players[winnerIndex].isLandlord
        winnerSide = if (landlordWon) 1 else -1

        val landlord = players.first { it.isLandlord }
        val farmers = players.filter { !it.isLandlord }
        spring = false
        if (landlordWon) {
            // 地主胜：农民从未出过牌 → 春天。
            if (farmers.all { it.playedCount == 0 }) {
                spring = true
                bumpMult()
            }
        } else {
            // 农民胜：地主只出过首发那一手（或没出牌）→ 春天。
            if (landlord.playedCount <= 1) {
                spring = true
                bumpMult()
            }
        }
        // Example: base 2 with multiplier 4 in a 3-player game gives 8 per farmer. A landlord win
        // pays +16 to the landlord and -8 to each farmer; a farmer win reverses the signs.
        val basePerFarmer = baseScore * multiplier
        finalScore = 0
        players.forEach { p ->
            when {
                landlordWon && p.isLandlord -> p.score = basePerFarmer * (players.size - 1)
                !landlordWon && p.isLandlord -> p.score = -basePerFarmer * (players.size - 1)
                !p.isLandlord && landlordWon -> p.score = -basePerFarmer
                else -> p.score = basePerFarmer
            }
            // Only the seat flagged human feeds finalScore and the summary log line.
            if (p.human) finalScore = p.score
        }
        log += (if (landlordWon) "地主赢了" else "农民赢了") +
            "，底分${baseScore}分，倍数${multiplier}倍，你" +
            (if (finalScore >= 0) "赢" else "输") + "了${abs(finalScore)}分。"
    }

    private fun bumpMult() {
        // Doubles until capped; for example, 1024 becomes 2048, and 2048 stays 2048 instead of
        // 4096.
        multiplier = (multiplier * 2).coerceAtMost(MULT_CAP)
    }

    override fun describePlay(pat: Pattern): String = Oral.describe(pat)

    // --- 联机：把服务器广播的叫分 / 出牌 / 地主结果应用到本地引擎 ---

    /** 应用远端玩家的叫分结果（由服务器广播下来）。 */
    override fun applyRemoteBid(index: Int, score: Int) {
        // Writes the server's bid without the phase and score checks done in bid, and does not
        // advance current.
        player(index).bid = score
        if (score > 0) { baseScore = score; landlord = index }
    }

    /** 远端玩家过（不要）。 */
    override fun applyRemotePass(index: Int) {
        player(index).lastAction = "不要"
        advance()
    }

    /**
     * 远端广播的出牌。本机玩家按牌面从手牌移除；其他玩家只按张数移除。
     */
    override fun applyRemotePlay(index: Int, cards: List<Card>, pat: Pattern) {
        val p = player(index)
        // Only the local seat holds real cards, so it removes them by equality.
        if (index == humanIndex) {
            p.hand.removeAll { c -> cards.any { it == c } }
        } else {
            // 其他玩家的手牌是占位牌，只按张数从末尾移除。
            repeat(cards.size) {
                // Other seats lose cards from the end of the list, one per played card, stopping
                // if the list runs out.
                if (p.hand.isNotEmpty()) p.hand.removeAt(p.hand.size - 1)
            }
        }
        p.lastAction = describePlay(pat)
        p.playedCount++
        lastPattern = pat
        lastPlayer = index
        lastPlayedCards = Cards.sortDesc(cards)
        if (pat.isBomb) {
            bombCount++
            bumpMult()
        }
        log += "${callName(index)}出${describePlay(pat)}。"
        // A seat that empties its hand is marked finished, and the turn moves on. Scoring is left
        // to applyRemoteSettle.
        if (p.hand.isEmpty()) {
            p.finished = 1
            log += "${callName(index)}已经出完了牌。"
            advance()
        } else {
            if (p.hand.size <= 2) log += "${callName(index)}只剩${p.hand.size}张牌了！"
            advance()
        }
    }

    /**
     * 与服务器快照手牌数目对齐其他玩家手牌长度（只管张数，不管牌面）。
     */
    override fun syncRemoteCounts(counts: List<Int>) {
        // An empty list is ignored entirely; a list that is too short keeps the current size for
        // the missing seats.
        if (counts.isEmpty()) return
        for (i in players.indices) {
            if (i == humanIndex) continue
            setHandCount(players[i], counts.getOrElse(i) { players[i].hand.size })
        }
    }

    /** 联机：服务器宣布地主与底牌。 */
    override fun applyRemoteLandlord(seat: Int, bottomCards: List<Card>, base: Int) {
        landlord = seat
        baseScore = base
        bottom = bottomCards
        bottomRevealed = true
        players.forEach { p -> p.isLandlord = (p.index == seat) }
        // Appends the bottom to the landlord's hand. For another seat, these real cards sit among
        // placeholder cards.
        players[seat].hand += bottomCards
        phase = Phase.PLAYING
        current = seat
        lastPattern = null
        lastPlayer = -1
        log += "${callName(seat)}是地主，底分${baseScore}分。"
    }

    /**
     * 联机重连用：把服务器快照摊平到本地引擎。其他玩家手牌用占位牌填到张数；自己的牌由 [setMyHand] 单独覆盖。
     */
    override fun applyRemoteSnapshot(
        phase: Phase,
        current: Int,
        landlord: Int,
        base: Int,
        multiplier: Int,
        bids: List<Int>,
        counts: List<Int>,
        lastPlayer: Int,
        lastCards: List<Card>,
    ) {
        this.phase = phase
        // The server seat is clamped into range so that later lookups by current cannot go out of
        // bounds.
        this.current = current.coerceIn(0, players.size - 1)
        this.landlord = landlord
        baseScore = base.coerceAtLeast(1)
        this.multiplier = multiplier.coerceAtLeast(1)
        this.lastPlayer = lastPlayer
        lastPlayedCards = lastCards
        // The last pattern is rebuilt from the cards. An empty list, or cards that are not
        // recognized, leave it null, which makes the next play a free lead.
        lastPattern = if (lastCards.isEmpty()) null else PatternRules.recognize(lastCards, mode)
        for (i in players.indices) {
            // Seats missing from bids fall back to -1, meaning "not yet bid".
            players[i].bid = bids.getOrElse(i) { -1 }
            players[i].isLandlord = (i == landlord)
            if (i != humanIndex) setHandCount(players[i], counts.getOrElse(i) { players[i].hand.size })
        }
    }

    /** 用占位牌把某玩家的手牌补/截到指定张数。 */
    private fun setHandCount(p: PlayerState, n: Int) {
        // Trims from the end, then pads from a fresh deck. A hand of 5 set to 3 drops its last two
        // cards; an empty hand set to 3 gains fillerDeck[0], [1] and [2].
        while (p.hand.size > n) p.hand.removeAt(p.hand.size - 1)
        var k = 0
        while (p.hand.size < n) p.hand += fillerDeck[k++ % fillerDeck.size]
    }

    /**
     * Built on first use from the game's deck mode, and reused for every placeholder fill.
     */
    private val fillerDeck: List<Card> by lazy { Cards.deck(mode) }

    /** 联机：按服务器下发的结算结果落地。 */
    override fun applyRemoteSettle(winner: Int, base: Int, mult: Int, isSpring: Boolean, scores: List<Int>) {
        phase = Phase.SETTLED
        settled = true
        winnerSide = winner
        baseScore = base.coerceAtLeast(1)
        multiplier = mult.coerceAtLeast(1)
        spring = isSpring
        // A seat missing from scores is given 0.
        players.forEach { it.score = scores.getOrElse(it.index) { 0 } }
        finalScore = players[humanIndex].score
    }

    /** 联机：用服务器下发的牌覆盖本机玩家的手牌。 */
    override fun setMyHand(cards: List<Card>) {
        val p = players[humanIndex]
        // Replaces the whole hand instead of merging, so stale local cards cannot remain.
        p.hand.clear()
        p.hand.addAll(cards)
    }

    /** 联机：用服务器下发的牌覆盖指定玩家的手牌；下标越界时忽略。 */
    override fun setHand(index: Int, cards: List<Card>) {
        // An out-of-range index does nothing instead of throwing.
        if (index in players.indices) {
            players[index].hand.clear()
            players[index].hand.addAll(cards)
        }
    }

    /** 作废本局：回到空闲阶段，取消结算状态。 */
    override fun voidRound() {
        // Only the phase and the settled flag are reset; hands, scores and the log stay until
        // newGame clears them.
        phase = Phase.IDLE
        settled = false
    }
}
