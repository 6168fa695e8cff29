/*
 * Holds one blackjack game and passes every action and state read to a BjApi built by BjApiFactory
 * through GameLoader. The constructor arguments, including deckCount (default 4), go only to that
 * factory. The properties hold nothing themselves and read live state from impl each time.
 */
package com.torrato.ddz

/** 21点引擎: 全部调用转发给按名加载的实现 */
class BjEngine(
  val seatCount: Int,
  val humanIndex: Int,
  names: List<String>,
  seed: Long,
  private val deckCount: Int = 4,
) {
  /**
   * reset() runs before runWithRecovery, so each new engine resets the loader before it builds its
   * own implementation.
   */
  private val impl: BjApi =
    GameLoader.reset().let {
      GameLoader.runWithRecovery(
        "21点开局",
        BjApiFactory(seatCount, humanIndex, names, seed, deckCount),
      ) as BjApi
    }

  /**
   * Takes already-split state (dealer cards, hidden flag, turn, round, each seat's hands and done
   * flags, and a phase ordinal) and passes it unchanged to impl.
   */
  fun applySnapshot(
    dealer: List<Card>,
    hidden: Boolean,
    current: Int,
    round: Int,
    hands: List<List<Card>>,
    done: List<Boolean>,
    phaseOrdinal: Int,
  ) =
    impl.applySnapshot(dealer, hidden, current, round, hands, done, phaseOrdinal)

  fun botWantsHit(i: Int) = impl.botWantsHit(i)

  fun deal() = impl.deal()

  fun dealerHit() = impl.dealerHit()

  fun dealerWantsHit() = impl.dealerWantsHit()

  val current: Int
    get() {
      return impl.current
    }

  val dealer: List<Card>
    get() {
      return impl.dealer
    }

  val hidden: Boolean
    get() {
      return impl.hidden
    }

  val phase: BjPhase
    get() {
      return impl.phase
    }

  val round: Int
    get() {
      return impl.round
    }

  val score: Int
    get() {
      return impl.score
    }

  val seats: List<BjSeat>
    get() {
      return impl.seats
    }

  /**
   * If no seat is given, the default is the seat whose turn it is, read from impl when the call is
   * made; stand works the same way.
   */
  fun hit(i: Int = current) = impl.hit(i)

  fun phaseName() = impl.phaseName()

  fun reveal() = impl.reveal()

  fun settle() = impl.settle()

  fun stand(i: Int = current) = impl.stand(i)

  fun turnLine() = impl.turnLine()
}
