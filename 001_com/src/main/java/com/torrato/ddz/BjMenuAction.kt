/*
 * Builds spoken text from the blackjack engine's seats and dealer cards when invoked, and hands
 * all lines to the activity's speaker in a single enqueueBroadcast call.
 */
package com.torrato.ddz

/** Speaks the human seat's hand and status (action 0) or the whole table. */
class BjMenuAction(private val engine: BjEngine,
                   private val activity: MainActivity,
                   private val action: Int) : () -> Unit {
    override operator fun invoke() {
        when (action) {
            0 -> {
                // bjHumanSeat is used directly as an index into seats, so it must lie within the
                // seat list.
                val me = engine.seats[activity.bjHumanSeat]
                activity.speaker.enqueueBroadcast(listOf(
                        TextMessage(TextFormat.TextFormatter.format("你的牌：", Bj.say(me.cards),
                                "。")),
                        TextMessage(activity.bjStatusLine())), true)
            }
            else -> {
                val say = ArrayList<TextMessage>()
                // With the hole card hidden, only the first dealer card is named, and 未知 stands in
                // when the dealer holds no cards.
                say.add(TextMessage(
                        if (engine.hidden) TextFormat.TextFormatter.format("庄家明牌是",
                                engine.dealer.firstOrNull()?.let { Bj.cardName(it) } ?: "未知",
                                "，还有一张扣着的。")
                        else TextFormat.TextFormatter.format("庄家 ", Bj.say(engine.dealer), "。")))
                // Seats are read out one-based, so index 0 is spoken as 1 号位.
                for (s in engine.seats) say.add(TextMessage((s.index + 1).toString() +
                        " 号位，" + s.name + "，" + Bj.say(s.cards) + "。"))
                activity.speaker.enqueueBroadcast(say, true)
            }
        }
    }
}
