package com.torrato.ddz

import java.util.Comparator
import kotlin.comparisons.compareValues

/**
 * Orders seats by how far round the table they sit from [GameSession.humanIndex2],
 * farthest first.
 */
class SeatOrderComparator(private val game: GameSession) : Comparator<PlayerState> {
    override fun compare(p: PlayerState, q: PlayerState): Int {
        val n = game.players2.size
        // Double modulo keeps the offset in 0..n-1 when index is below humanIndex2. With n=3 and
        // humanIndex2=2, index 0 gives ((0-2)%3+3)%3 = 1. An empty players2 throws
        // ArithmeticException.
        val ip = ((p.index - game.humanIndex2) % n + n) % n
        val iq = ((q.index - game.humanIndex2) % n + n) % n
        // The arguments are swapped so the larger offset sorts first.
        return compareValues(iq, ip)
    }
}

/**
 * Sorts entries by where their class first shows up in [order].
 * Nulls sort first; entries of the same class compare equal.
 */
class DisplayItemRankComparator(private val order: List<Class<*>>) : Comparator<Any?> {
    override fun compare(p: Any?, q: Any?): Int {
        if (p == null && q == null) return 0
        if (p == null) return -1
        if (q == null) return 1
        val pc = p.javaClass
        val qc = q.javaClass
        if (pc == qc) return 0
        // Whichever of the two classes is listed first wins; if neither is listed, they compare equal.
        val first = order.firstOrNull { it == pc || it == qc } ?: return 0
        return if (first == pc) -1 else 1
    }
}
