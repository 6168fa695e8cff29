package com.torrato.ddz

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The card-pattern rules every play goes through (GameImpl.play, the AI, the hint). */
class PatternRulesTest {
    private var suit = 0
    private fun cards(vararg ranks: Int) = ranks.map { Card(it, suit++ % 4) }
    private fun one(vararg ranks: Int) = PatternRules.recognize(cards(*ranks), DeckMode.THREE_PLAYER)
    private fun two(vararg ranks: Int) = PatternRules.recognize(ranks.mapIndexed { i, r -> Card(r, i % 4, i / 4 % 2) }, DeckMode.FOUR_PLAYER)

    @Test
    fun straightsPairRunsAndPlanesAreRecognisedAndTwoNeverChains() {
        assertEquals(PType.STRAIGHT, one(3, 4, 5, 6, 7)!!.type)
        assertNull(one(3, 4, 5, 6))
        assertNull(one(11, 12, 13, 14, 15))
        assertEquals(PType.PAIR_STRAIGHT, one(3, 3, 4, 4, 5, 5)!!.type)
        assertEquals(PType.PLANE_ONE, one(5, 5, 5, 6, 6, 6, 9, 11)!!.type)
        assertEquals(PType.PLANE_TWO, one(5, 5, 5, 6, 6, 6, 9, 9, 11, 11)!!.type)
        assertEquals(PType.THREE_TWO, one(8, 8, 8, 4, 4)!!.type)
        assertNull(one(8, 8, 8, 4, 5))
    }

    @Test
    fun bombsFollowTheirSizeWithTwoDecksAndJokersAreOnlyRockets() {
        assertNull(one(9, 9, 9, 9, 9))
        val five = two(9, 9, 9, 9, 9)!!
        assertEquals(PType.BOMB, five.type)
        val rocket = one(16, 17)!!
        assertEquals(PType.ROCKET, rocket.type)
        assertEquals(PType.PAIR, two(16, 16)!!.type)
        assertTrue(PatternRules.beats(rocket, one(15, 15, 15, 15)))
        assertTrue(PatternRules.beats(five, two(16, 17)))
        assertTrue(PatternRules.beats(two(16, 16, 17, 17)!!, two(3, 3, 3, 3, 3, 3, 3, 3)))
    }

    @Test
    fun onlyTheSameTypeAndLengthFollowsUnlessABombCutsIn() {
        val straight = one(3, 4, 5, 6, 7)!!
        assertTrue(PatternRules.beats(one(4, 5, 6, 7, 8)!!, straight))
        assertFalse(PatternRules.beats(one(4, 5, 6, 7, 8, 9)!!, straight))
        assertFalse(PatternRules.beats(one(10, 10)!!, straight))
        assertTrue(PatternRules.beats(one(3, 3, 3, 3)!!, straight))
        assertFalse(PatternRules.beats(one(14)!!, one(15)))
        assertFalse(PatternRules.beats(straight, one(3, 3, 3, 3)))
    }

    @Test
    fun fourOfAKindCarriesTwoCardsOrTwoPairsAndFollowsOnlyItsOwnKind() {
        val fourTwo = one(9, 9, 9, 9, 3, 5)!!
        assertEquals(PType.FOUR_TWO_ONE, fourTwo.type)
        assertEquals(PType.FOUR_TWO_PAIR, one(9, 9, 9, 9, 3, 3, 5, 5)!!.type)
        assertNull(one(9, 9, 9, 9, 3, 3, 3, 5))
        assertTrue(PatternRules.beats(one(10, 10, 10, 10, 3, 4)!!, fourTwo))
        assertFalse(PatternRules.beats(one(10, 10, 10, 10, 3, 3, 4, 4)!!, fourTwo))
    }
}
