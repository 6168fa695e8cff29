/*
 * Wraps one card-table action as a no-argument function, chosen by actionId when invoked. Most ids
 * act on the view or its host: they refresh the hand, submit a bid of 0 to 3, play the picked
 * cards, read out the table or bottom cards, and redraw. A few ids return a value instead: a
 * capped limit, the view's holdSink, or whether chat is open or an animation runs.
 */
package com.torrato.ddz

import kotlin.jvm.internal.Lambda

class ViewActionLambda(
    @JvmField val view: CardTableView,
    @JvmField val actionId: Int,
) : Lambda<Any?>(0), () -> Any? {
    override fun invoke(): Any? {
        when (actionId) {
            0 -> CardTableView.refreshHand(view)
            // Ids 1 to 4 set bidChoice to actionId minus one, then submit the bid.
            1 -> {
                view.bidChoice = 0
                view.submitBid()
            }
            2 -> {
                view.bidChoice = 1
                view.submitBid()
            }
            3 -> {
                view.bidChoice = 2
                view.submitBid()
            }
            4 -> {
                view.bidChoice = 3
                view.submitBid()
            }
            5 -> view.host.hostHint()
            6 -> view.onActionButton()
            7 -> with(view.host) {
                val engine = hostEngine()
                // When it is not the human's turn, this gives focus feedback and re-announces
                // instead of playing.
                if (engine.current2 != engine.humanIndex2) {
                    Haptics.playFocus()
                    view.refreshAnnouncement()
                } else {
                    val taken = view.pickedCardList()
                    // With nothing picked, the error message depends on whether the hand is
                    // already empty.
                    if (taken.isEmpty()) {
                        view.announce(listOf(if (view.groupHand().isEmpty()) {
                            Haptics.playError()
                            TextPayload("你没有牌了。")
                        } else {
                            Haptics.playError()
                            TextPayload("先点牌再出。")
                        }), true)
                    } else {
                        hostPlay(taken)
                    }
                }
            }
            8 -> view.invalidate()
            9 -> view.invalidate()
            10 -> view.postInvalidate()
            11 -> CardTableView.refreshHand(view)
            12 -> with(view.host) {
                val engine = hostEngine()
                hostSfx("focus", 1.0f)
                Haptics.playFocus()
                engine.lastPattern2.let { pattern ->
                    if (pattern == null || engine.lastPlayer2 < 0) {
                        view.announce(listOf(TextPayload(if (hostPhase() == Phase.BIDDING) {
                            "还在叫分，台面是空的。"
                        } else {
                            "台面是空的，你可以随便出。"
                        })), true)
                    } else {
                        view.announce(ArrayList<ChatItem>().apply {
                            add(TextPayload("台面上是" + engine.playNameAt(engine.lastPlayer2) + "出的"))
                            addAll(hostAnnouncer().patternPhrases(pattern, hostVoiceOf(engine.lastPlayer2)))
                            trimLastText(this)
                        }, true)
                    }
                }
            }
            13 -> {
                val runnable = view.delayedTapRunnable
                // Removing the runnable first keeps only one delayed post of it pending.
                view.removeCallbacks(runnable)
                // The delay shrinks as the panel's travel distance grows, floored at 0, and 40 ms
                // is added: distance 100 gives 240 ms, distance 400 gives 40 ms.
                val remaining = (300L - view.actionPanel.travelDistance.toLong()).coerceAtLeast(0L) + 40L
                view.postDelayed(runnable, remaining)
            }
            14 -> {
                playHostSfx(view.host, "focus")
                Haptics.playFocus()
                view.announceBottom()
            }
            15 -> {
                playHostSfx(view.host, "focus")
                Haptics.playFocus()
                view.showScore()
            }
            // Caps the default limit, so 500 becomes 280 while 200 stays 200.
            16 -> return AppSettings.defaultLimit().coerceAtMost(280)
            17 -> return view.holdSink
            else -> return view.host.hostChatOpen() || view.animating
        }
        // Actions with no value of their own return Unit.
        return Unit
    }
}
