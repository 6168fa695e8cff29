package com.torrato.ddz

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** 002_ddz's hand rules as the hand flow drives them: bidding outcomes and the refusals the player hears. */
class GameRulesTest {
    private fun dealt(seed: Long = 7L) = GameImpl(DeckMode.THREE_PLAYER, seed).apply { newGame() }

    @Test
    fun aThreeEndsBiddingAllPassesRedealAndBidsMustRise() {
        val g = dealt()
        val first = g.current
        assertTrue(g.bid(first, 1).ok)
        assertEquals(BidOutcome.CONTINUE, g.afterBid(first))
        val next = g.current
        assertEquals("叫分必须高于1分", g.bid(next, 1).msg)
        assertTrue(g.bid(next, 3).ok)
        assertEquals(BidOutcome.LANDLORD_SET, g.afterBid(next))
        assertEquals(next, g.landlord)
        assertEquals(20, g.handOf(next).size)
        assertEquals(Phase.PLAYING, g.phase)

        val h = dealt(8L)
        repeat(3) { val s = h.current; assertTrue(h.bid(s, 0).ok); val o = h.afterBid(s); if (it < 2) assertEquals(BidOutcome.CONTINUE, o) else assertEquals(BidOutcome.REDEAL, o) }
    }

    @Test
    fun playsOutOfTurnOrNotInHandOrNotAPatternAreRefusedAndTheLeaderMayNotPass() {
        val g = dealt()
        val s = g.current
        assertTrue(g.bid(s, 3).ok)
        g.afterBid(s)
        val lord = g.landlord
        val other = (lord + 1) % 3
        assertEquals("还没轮到你", g.play(other, listOf(g.handOf(other)[0])).msg)
        assertEquals("你手里没有这些牌", g.play(lord, listOf(g.handOf(other)[0])).msg)
        val hand = g.handOf(lord).sortedBy { it.rank }
        val odd = listOf(hand.first(), hand.last()).takeIf { it[0].rank != it[1].rank && !(it[0].isJoker && it[1].isJoker) }
        if (odd != null) assertEquals("这不是合法的牌型", g.play(lord, odd).msg)
        assertEquals("你是本轮首家，必须出牌", g.pass(lord).msg)
        assertTrue(g.play(lord, listOf(hand.last())).ok)
        val low = g.handOf(g.current).minBy { it.rank }
        if (low.rank <= hand.last().rank) assertEquals("压不过上家的牌", g.play(g.current, listOf(low)).msg)
    }
}
