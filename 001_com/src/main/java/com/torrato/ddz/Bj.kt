/*
 * Gives blackjack scoring and text a fixed entry point and passes every call to a BjMathApi
 * obtained through GameLoader.
 */
package com.torrato.ddz

/** 21 点算点, 全部转发给按名加载的实现 */
object Bj {
  fun value(cards: List<Card>): Int = mathApi.value(cards)

  fun soft(cards: List<Card>): Boolean = mathApi.soft(cards)

  fun cardName(c: Card): String = mathApi.cardName(c)

  fun say(cards: List<Card>): String = mathApi.say(cards)

  fun say(seat: BjSeat): String = mathApi.say(seat)

  /**
   * This getter has no backing field, so each call above runs runWithRecovery again and casts the
   * result.
   */
  private val mathApi: BjMathApi
    get() = GameLoader.runWithRecovery("21点算点", ServiceTaskLambda.BJ_MATH_API) as BjMathApi
}
