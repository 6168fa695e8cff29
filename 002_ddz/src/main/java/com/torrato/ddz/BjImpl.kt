/*
 * Scores twenty-one hands and turns them into text: value and soft share the same ace-adjusted
 * count, and say combines the card names with the total and a blackjack, bust or soft label.
 */
package com.torrato.ddz

/** 21 点的点数计算与牌面描述。 */
object BjImpl : BjMathApi {

    /**
     * Aces (rank 14) start at 11, rank 15 counts 2, ranks 11..13 count 10 and others count their
     * rank. Aces then drop to 1 one at a time while the total is over 21, so A, A, 9 goes from 31
     * to 21 with one ace still at 11.
     */
    override fun value(cards: List<Card>): Int {
        var total = 0; var aces = 0
        for (c in cards) {
            total += when {
                c.rank == 14 -> { aces++; 11 }
                c.rank == 15 -> 2
                c.rank in 11..13 -> 10
                else -> c.rank
            }
        }
        while (total > 21 && aces > 0) { total -= 10; aces-- }
        return total
    }

    override fun soft(cards: List<Card>): Boolean {
        var total = 0; var aces = 0
        for (c in cards) {
            total += when {
                c.rank == 14 -> { aces++; 11 }
                c.rank == 15 -> 2
                c.rank in 11..13 -> 10
                else -> c.rank
            }
        }
        while (total > 21 && aces > 0) { total -= 10; aces-- }
        // Soft means the hand is not bust and at least one ace still counts as 11.
        return total <= 21 && aces > 0
    }

    override fun cardName(c: Card): String = c.suitText() + Oral.rank(c.rank)

    override fun say(cards: List<Card>): String {
        if (cards.isEmpty()) return "还没有牌"
        val pieces = cards.joinToString("、") { cardName(it) }
        val v = value(cards)
        // Only a two-card 21 is called blackjack; a three-card 21 reads as 21 points.
        return pieces + "，" + (if (cards.size == 2 && v == 21) "黑杰克" else "$v 点") +
                (if (v > 21) "，爆了" else if (soft(cards)) "，软牌" else "")
    }

    override fun say(seat: BjSeat): String = say(seat.cards)
}
