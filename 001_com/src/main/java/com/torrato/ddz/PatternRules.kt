/*
 * Classifies a card set into a Pattern and decides whether one pattern may be played over another.
 * recognize groups cards by rank, then tries shapes in a fixed order (single rank, jokers, three
 * with kicker, four with two, straight, pair straight, plane) and returns the first match or null.
 * beats compares bombRank before main.
 */
package com.torrato.ddz

/** 斗地主牌型识别与压制关系。 */
object PatternRules {

    // bombRank 取值：四张炸、两张王炸、四张王炸
    private const val BOMB_FOUR = 1
    /**
     * Bomb order: a four-card bomb is 1, the two-joker rocket 2, two-deck bombs of five to eight
     * cards get n - 2 (3 to 6), and four jokers at 7 top them all.
     */
    private const val BOMB_ROCKET_TWO = 2
    private const val BOMB_ROCKET_FOUR = 7

    fun recognize(cards: List<Card>, mode: DeckMode): Pattern? {
        if (cards.isEmpty()) return null
        val n = cards.size
        val byRank = LinkedHashMap<Int, MutableList<Card>>()
        for (c in cards) byRank.getOrPut(c.rank) { mutableListOf() }.add(c)
        val ranks = byRank.keys.sorted()
        val counts = ranks.map { byRank[it]!!.size }
        val two = mode.decks == 2

        // Single-rank sets are handled before the joker check, so two identical jokers come out as
        // a pair, not a rocket.
        if (ranks.size == 1) {
            val r = ranks[0]
            return when {
                n == 1 -> create(two, PType.SINGLE, r, 1, 0, cards)
                n == 2 -> create(two, PType.PAIR, r, 1, 0, cards)
                n == 3 -> create(two, PType.THREE, r, 1, 0, cards)
                n in 4..8 -> {
                    if (!two && n != 4) null
                    else if (two && r >= 16) null // 两副牌时同点的王不算炸弹
                    else {
                        // Example: six identical cards with two decks give bombRank 4, above the
                        // two-joker rocket and any four-card bomb.
                        val bnr = if (two && n != 4) n - 2 else BOMB_FOUR
                        create(two, PType.BOMB, r, n, bnr, cards)
                    }
                }
                else -> null
            }
        }

        // 全是王：两张王炸，或两副牌的四王炸
        if (cards.all { it.isJoker }) {
            return when {
                // Two jokers make a rocket only when their ranks differ; main 100 exceeds every
                // card rank.
                n == 2 && ranks.size == 2 -> create(two, PType.ROCKET, 100, 2, BOMB_ROCKET_TWO, cards)
                n == 4 && two -> create(two, PType.ROCKET, 100, 4, BOMB_ROCKET_FOUR, cards)
                else -> null
            }
        }

        // Three with a kicker needs four or five cards; at five the other two must form one pair,
        // while two unlike singles fall through.
        val trioRank = if (n == 4 || n == 5) ranks.firstOrNull { byRank[it]!!.size == 3 } else null
        if (trioRank != null) {
            val rest = ranks.filter { it != trioRank }
            // These two branches call the constructor directly, so twoDecks keeps its default
            // rather than the mode value.
            if (n == 4 && rest.size == 1) return Pattern(PType.THREE_ONE, trioRank, 1, 0, cards)
            if (n == 5 && rest.size == 1 && byRank[rest[0]]!!.size == 2) return Pattern(PType.THREE_TWO, trioRank, 1, 0, cards)
        }

        // 四带二（两张单牌）、四带两对
        val fourRank = if (n == 6 || n == 8) ranks.firstOrNull { byRank[it]!!.size == 4 } else null
        if (fourRank != null) {
            val rest = ranks.filter { it != fourRank }
            // At six cards any two extra cards count as kickers; at eight the rest must be two
            // different pairs.
            if (n == 6) return create(two, PType.FOUR_TWO_ONE, fourRank, 1, 0, cards)
            if (rest.size == 2 && rest.all { byRank[it]!!.size == 2 }) return create(two, PType.FOUR_TWO_PAIR, fourRank, 1, 0, cards)
        }

        // 顺子：至少 5 张，各点数一张且连续，不含 2 和王
        if (n >= 5 && ranks.size == n && ranks.last() <= 14 && isConsecutive(ranks))
            // ranks.size == n means one card per rank, and ranks.last() <= 14 keeps out rank 15
            // and jokers; 10 to 14 gives main 14, len 5.
            return create(two, PType.STRAIGHT, ranks.last(), n, 0, cards)

        // 连对（每点两张，不含 2 和王）
        if (n >= 6 && n % 2 == 0 && ranks.size == n / 2 && ranks.last() <= 14 && counts.all { it == 2 } && isConsecutive(ranks))
            // len is the number of pairs: 334455 gives main 5, len 3.
            return create(two, PType.PAIR_STRAIGHT, ranks.last(), ranks.size, 0, cards)

        // 飞机（连续三张；长链可拆成较短的连续段逐一尝试）
        for (sub in longestTripleRuns(byRank)) {
            val k = sub.size
            if (k < 2) continue
            val tripleSet = sub.toSet()
            val leftovers = cards.filter { it.rank !in tripleSet }
            // Runs come longest first, and each branch leaves exactly 3k cards outside leftovers,
            // so every run rank holds exactly three. Example: 333444 with 7 and 9 gives k 2, n 8
            // and two single leftovers, so PLANE_ONE with main 4.
            val leftOfSub = leftovers.size
            when {
                leftOfSub == 0 && n == k * 3 ->
                    return create(two, PType.PLANE, sub.last(), k, 0, cards)
                n == k * 4 && leftOfSub == k -> {
                    val groups = leftovers.groupBy { it.rank }
                    if (groups.size == k) return create(two, PType.PLANE_ONE, sub.last(), k, 0, cards)
                }
                n == k * 5 && leftOfSub == k * 2 -> {
                    val groups = leftovers.groupBy { it.rank }
                    if (groups.size == k && groups.values.all { it.size == 2 })
                        return create(two, PType.PLANE_TWO, sub.last(), k, 0, cards)
                }
            }
        }
        return null
    }

    /**
     * Null prev is a free lead. A two-deck five-card bomb of 5 (bombRank 3) beats a four-card bomb
     * of 14 (bombRank 1), because bombRank is compared before main.
     */
    fun beats(a: Pattern, prev: Pattern?): Boolean {
        if (prev == null) return true
        if (a.isBomb && !prev.isBomb) return true
        if (!a.isBomb && prev.isBomb) return false
        if (a.isBomb && prev.isBomb) {
            if (a.bombRank != prev.bombRank) return a.bombRank > prev.bombRank
            return a.main > prev.main
        }
        // Non-bombs must match type and len exactly; kicker cards are never compared.
        if (a.type != prev.type) return false
        if (a.len != prev.len) return false
        return a.main > prev.main
    }

    private fun isConsecutive(sorted: List<Int>): Boolean {
        for (i in 1 until sorted.size) if (sorted[i] != sorted[i - 1] + 1) return false
        return true
    }

    private fun create(twoDecks: Boolean, type: PType, main: Int, len: Int, bombRank: Int, cards: List<Card>): Pattern =
        Pattern(type, main, len, bombRank, cards, twoDecks)

    /**
     * Takes ranks up to 14 holding at least three cards, cuts them into consecutive runs of two or
     * more, then lists every contiguous slice of two or more. Ranks 3, 4, 5, 9 give [3,4,5],
     * [3,4], [4,5].
     */
    private fun longestTripleRuns(byRank: Map<Int, List<Card>>): List<List<Int>> {
        val trips = byRank.filter { it.value.size >= 3 && it.key <= 14 }.keys.sorted()
        if (trips.isEmpty()) return emptyList()
        val raw = mutableListOf<List<Int>>()
        var run = mutableListOf<Int>()
        for (t in trips) {
            if (run.isNotEmpty() && t != run.last() + 1) {
                if (run.size >= 2) raw.add(ArrayList(run))
                run = mutableListOf()
            }
            run.add(t)
        }
        if (run.size >= 2) raw.add(run)
        val subs = mutableListOf<List<Int>>()
        for (r in raw) {
            for (start in r.indices) for (end in start + 2..r.size) subs.add(ArrayList(r.subList(start, end)))
        }
        // The sort is stable, so equal-length slices keep lower-start-first order.
        return subs.sortedWith(compareByDescending<List<Int>> { it.size })
    }
}
