/*
 * Holds one seat's blackjack hand plus a settlement delta and result text. value and soft are
 * worked out by Bj on each read.
 */
package com.torrato.ddz

/** 一个位置的手牌,配一个 done 标记表示本手是否已停 */
class BjSeat(val index: Int, var name: String) {
  val cards: MutableList<Card> = mutableListOf()
  var done: Boolean = false
  var delta: Int = 0
  var result: String = ""

  /**
   * Only an opening two-card 21 counts; a 21 reached with three cards does not.
   */
  val blackjack: Boolean
    get() = cards.size == 2 && value == 21

  val busted: Boolean
    get() = value > 21

  /**
   * Resets the hand for a new round and keeps index and name.
   */
  fun clear() {
    cards.clear()
    done = false
    delta = 0
    result = ""
  }

  val soft: Boolean
    get() = Bj.soft(cards)

  val value: Int
    get() = Bj.value(cards)
}
