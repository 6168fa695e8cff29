/*
 * Chooses the robot's bids and plays for a landlord-versus-two card game. bidScore sums weights
 * for high cards, same-rank groups and runs, adds level-based random noise, and maps the total to
 * a bid of 0 to 3. decide enumerates every legal move through MovesImpl.all and first plays out
 * the whole hand if one move can. Otherwise leadTo or followTo picks the move with the lowest
 * cost() score. The object keeps no state between calls, and its only randomness comes from
 * Math.random.
 */
package com.torrato.ddz

/** 实现体：机器人决策。 */
object AiImpl : AiApi {
    /** 简单的手牌强度评估，返回叫分 0-3 */
    override fun bidScore(hand: List<Card>, mode: DeckMode, currentMax: Int, level: AiLevel): Int {
        var score = 0.0
        // Each card adds a weight by rank, so for example ranks 17 and 16 together contribute 10.
        for (c in hand) score += when (c.rank) { 17 -> 6.0; 16 -> 4.0; 15 -> 2.2; 14 -> 1.5; 13 -> 0.8; else -> 0.0 }
        // 炸弹加分
        val byRank = hand.groupBy { it.rank }
        for ((r, cs) in byRank) {
            // Ranks 16 and up are skipped here, so they never earn the group bonus.
            if (r >= 16) continue
            if (cs.size == 4) score += 6.0
            else if (cs.size == 3) score += 1.2
        }
        // 顺子加分
        val ranks = hand.map { it.rank }.filter { it in 3..14 }.distinct().sorted()
        var run = 1
        for (i in 1 until ranks.size) {
            // run counts consecutive distinct ranks. Every step at length 5 or more adds 0.5, so a
            // seven-rank run adds 1.5.
            run = if (ranks[i] == ranks[i - 1] + 1) run + 1 else 1
            if (run >= 5) score += 0.5
        }
        val jitter = (when (level) { AiLevel.EASY -> 3.0; AiLevel.NORMAL -> 1.2; AiLevel.HARD -> 0.0 })
        // The noise is centered on zero: ±1.5 for EASY, ±0.6 for NORMAL, and none for HARD.
        score += Math.random() * jitter - jitter / 2
        // For example, a score of 10.4 maps to a bid of 2.
        var s = when { score >= 15 -> 3; score >= 10 -> 2; score >= 6 -> 1; else -> 0 }
        if (level == AiLevel.EASY && Math.random() < 0.15) s = minOf(3, s + 1)
        // The bid must strictly exceed currentMax, so with currentMax at 3 this always returns 0,
        // which means pass.
        return if (s > currentMax) s else 0
    }

    override fun decide(engine: GameApi, index: Int, level: AiLevel): Pair<Pattern?, String> {
        val mode = engine.mode
        val hand = engine.player(index).hand
        val lastBy = engine.lastPlayer
        // If the last pattern was our own play, target is null and the robot leads freely.
        val target = if (lastBy == index) null else engine.lastPattern
        val moves = MovesImpl.all(hand, mode)
        // 能一手打完，一定出
        val lead = moves.firstOrNull { it.cards.size == hand.size && PatternRules.beats(it, target) }
        if (lead != null) return lead to "全出完"
        if (target == null) return leadTo(engine, index, moves, level) to "我先出"
        return followTo(engine, index, moves, target, level)
    }

    private fun leadTo(engine: GameApi, index: Int, moves: List<Pattern>, level: AiLevel): Pattern? {
        val me = engine.player(index)
        // Opponents are unfinished players who are not on our side. 99 stands in when none are
        // left.
        val opps = engine.players.filter { it.index != index && !isTeammate(me, it) && it.finished == 0 }
        val minOpp = opps.minOfOrNull { it.hand.size } ?: 99
        val nonbomb = moves.filter { it.type != PType.ROCKET && !it.isBomb }
        // If only bombs or rockets remain, the cheapest of them is led anyway.
        if (nonbomb.isEmpty()) return moves.minByOrNull { cost(it, engine, level) }
        var pool = nonbomb
        // 对手只剩一张时不出单张
        if (minOpp == 1) pool = pool.filter { it.cards.size >= 2 }.ifEmpty { nonbomb }
        // pool is non-empty at this point because nonbomb was non-empty.
        val m = pool.minByOrNull { cost(it, engine, level) }!!
        return m
    }

    private fun followTo(engine: GameApi, index: Int, moves: List<Pattern>, target: Pattern, level: AiLevel): Pair<Pattern?, String> {
        val mode = engine.mode
        val me = engine.player(index)
        val lastBy = engine.lastPlayer
        // The player who made the last play may be a teammate, so opp is only a candidate
        // opponent.
        val opp = engine.player(lastBy)
        val isFriend = isTeammate(me, opp)
        val canBeat = moves.filter { PatternRules.beats(it, target) }
        val nonbomb = canBeat.filter { !it.isBomb }
        val bombs = canBeat.filter { it.isBomb }
        if (nonbomb.isNotEmpty()) {
            val m = nonbomb.minByOrNull { cost(it, engine, level) }!!
            if (isFriend) {
                val others = engine.players.filter { it.index != me.index && !isTeammate(me, it) && it.finished == 0 }
                val minOthers = others.minOfOrNull { it.hand.size } ?: 99
                if (minOthers <= 2) return m to "队友之外的对手要跑了"
                // A teammate's play with main rank 14 or higher is left alone, except at EASY
                // level.
                if (target.main >= 14 && (level != AiLevel.EASY)) return null to "队友出的够大，不压"
                if (opp.hand.size <= me.hand.size && level == AiLevel.HARD) return null to "让队友走"
            }
            if (m.cards.size == me.hand.size) return m to "走完"
            return m to "压一手"
        }
        if (bombs.isEmpty()) return null to "压不过"
        // 是否炸
        val minOpp = engine.players.filter { !isTeammate(me, it) && it.finished == 0 }.minOfOrNull { it.hand.size } ?: 99
        val shouldBomb = when (level) {
            AiLevel.EASY -> Math.random() < 0.35
            // NORMAL holds its bomb only when all three hold: the smallest hand has more than 3
            // cards, the target has fewer than 4 cards, and its own hand has more than 6 cards.
            AiLevel.NORMAL -> !(minOpp > 3 && target.cards.size < 4 && me.hand.size > 6)
            AiLevel.HARD -> {
                if (minOpp <= 2 || me.hand.size <= 8) true
                else {
                    // 地主战略：剩2家时炸
                    if (me.isLandlord) engine.players.count { it.finished == 0 } <= 2 else false
                }
            }
        }
        // This check comes after shouldBomb, so a teammate's play is never bombed.
        if (isFriend) return null to "不炸队友"
        return if (shouldBomb) bombs.minByOrNull { cost(it, engine, level) }!! to "炸" else null to "留着炸弹"
    }

    private fun isTeammate(a: PlayerState, b: PlayerState): Boolean {
        if (a.index == b.index) return false
        // 2v1: 同为玩家（都不是地主）为队
        return !a.isLandlord && !b.isLandlord
    }

    // 启发式：拆牌代价、大牌消耗价值、炸弹厉害的别乱拆
    private fun cost(p: Pattern, engine: GameApi, level: AiLevel): Double {
        // Lower cost is preferred. For example, a pair of rank 10 costs 20 − 6 = 14, while a
        // 5-card straight with main 7 costs 14 − 15 − 8 = −9.
        var c = p.main.toDouble() * 2 - p.cards.size.toDouble() * 3
        if (p.type == PType.SINGLE && p.main >= 15) c += 12 // 不留散拆大牌
        if (p.type == PType.SINGLE && p.main >= 16) c += 20 // 更不舍得拆王
        if (p.type == PType.PAIR && p.main >= 15) c += 10
        when (p.type) {
            PType.STRAIGHT, PType.PAIR_STRAIGHT, PType.PLANE, PType.PLANE_ONE, PType.PLANE_TWO -> c -= 8
            PType.THREE, PType.THREE_ONE, PType.THREE_TWO -> c += 2
            else -> {}
        }
        if (p.isBomb) c += 100.0 // 无论如何别拆炸
        // 拆开同点数的牌要加代价
        if (level != AiLevel.EASY) {
            // The hand read here is the current player's, not one passed in as a parameter.
            val hand = engine.player(engine.current).hand
            val mainRanks = p.cards.map { it.rank }.toSet()
            val needLow = hand.count { it.rank in mainRanks }
            // For example, playing one card of a rank held three times adds (3 − 1) × 1.5 = 3.
            if (needLow > p.cards.size) c += (needLow - p.cards.size) * 1.5
        }
        return c
    }
}
