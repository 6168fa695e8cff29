/*
 * Builds, shuffles, sorts and groups cards, and turns Card.id() values back into cards.
 */
package com.torrato.ddz

import java.util.ArrayList
import java.util.Collections
import java.util.LinkedHashMap
import java.util.Random

object Cards {
  /**
   * Each deck adds 52 normal cards (ranks 3..15 for each of 4 suits) and then the two jokers, so
   * one deck gives 54 cards in that order.
   */
  fun deck(mode: DeckMode): MutableList<Card> {
    val out = ArrayList<Card>(mode.totalCards)
    for (d in 0 until mode.decks) {
      for (s in 0 until 4) {
        for (r in 3..15) out.add(Card(r, s, d))
      }
      out.add(Card(16, -1, d)) // 小王
      out.add(Card(17, -1, d)) // 大王
    }
    return out
  }

  /** Card.id() 的反向: 由 id 还原出那张牌 */
  fun fromId(id: Int): Card {
    val r = id % 32
    val i = id / 32
    // Example: 142 gives r=14 and i=4, so suit is 3%4=3 and deck is 3/4=0. A joker's i is 0 for
    // deck 0 and 4 for deck 1, and 145 gives Card(17,-1,1).
    return if (r >= 16) Card(r, -1, if (i < 4) 0 else 1) else Card(r, (i - 1) % 4, (i - 1) / 4)
  }

  fun shuffled(mode: DeckMode, rnd: Random): MutableList<Card> {
    val d = deck(mode)
    // The deck is shuffled in place with the given Random, so the same seed gives the same order.
    Collections.shuffle(d, rnd)
    return d
  }

  /** 同牌 = 同 rank+suit+deck(用于定位手里哪一张重复牌) */
  fun sameIdentity(a: Card, b: Card): Boolean = a.rank == b.rank && a.suit == b.suit && a.deck == b.deck

  fun sortAsc(cards: List<Card>): List<Card> {
    return cards.sortedWith(compareBy<Card> { it.rank }.thenBy { it.suit }.thenBy { it.deck })
  }

  fun sortDesc(cards: List<Card>): List<Card> {
    return cards.sortedWith(compareByDescending<Card> { it.rank }.thenByDescending { it.suit }.thenByDescending { it.deck })
  }

  /** 按 rank 把同点的牌归在一起, 值是那几张 */
  fun groupByRank(cards: List<Card>): Map<Int, List<Card>> {
    // LinkedHashMap keeps ranks in the order they first appear in the input.
    val m = LinkedHashMap<Int, MutableList<Card>>()
    for (c in cards) m.getOrPut(c.rank) { ArrayList() }.add(c)
    return m
  }
}
