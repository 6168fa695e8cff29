/*
 * Defines a playing card by rank, suit and deck copy, with Chinese display text.
 */
package com.torrato.ddz

/** 一张牌。rank: 3..15 是正常牌(3..10 数字, 11=J,12=Q,13=K,14=A,15=2),16 小王,17 大王 */
class Card(
  val rank: Int,
  val suit: Int,
  val deck: Int = 0,
) {

  /**
   * Jokers show only their name, such as 小王, because their suit is -1 and has no text.
   */
  fun fullText() = if (isJoker) rankText() else TextHelpers.concat2(suitText(), rankText())

  override fun equals(other: Any?): Boolean {
    if (other !is Card) return false
    return rank == other.rank && suit == other.suit && deck == other.deck
  }

  override fun hashCode(): Int = id()

  /**
   * Example: the ace (14) of 黑桃 (3) in deck 0 gives (3+1+0)*32+14 = 142. A deck-1 big joker gives
   * (-1+1+4)*32+17 = 145. Rank is under 32, so id % 32 gives the rank back.
   */
  fun id() = (suit + 1 + deck * 4) * 32 + rank

  val isJoker: Boolean
    get() = rank >= 16

  val isBigJoker: Boolean
    get() = rank == 17

  val isSmallJoker: Boolean
    get() = rank == 16

  fun rankText(): String = when (rank) {
    11 -> "J"
    12 -> "Q"
    13 -> "K"
    14 -> "A"
    15 -> "2"
    16 -> "小王"
    17 -> "大王"
    else -> rank.toString()
  }

  fun shortText(): String = rankText()

  fun suitText(): String = when (suit) {
    0 -> "方块"
    1 -> "梅花"
    2 -> "红桃"
    3 -> "黑桃"
    else -> ""
  }

  override fun toString(): String = fullText()
}
