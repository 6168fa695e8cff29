/*
 * Plays the host's focus sound, then Feedback's focus cue, then announces one message naming the
 * last player, the described pattern and the card count. Both kind branches do the same thing.
 */
package com.torrato.ddz

class FocusAnnounceLambda(
    val panel: TableView, val player: GameSession, val pattern: Pattern,
    val cards: List<*>, val kind: Int
) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> {
                playHostSfx(panel.host, "focus")
                Feedback.instance.playFocus()
                // The text joins player.playNameAt(lastPlayer2), Oral.describe(pattern) and
                // cards.size, so a three-card play ends in "一共 3 张". The list holds only this one
                // message.
                panel.announce(
                    listOf(
                        TextMessage(
                            "${player.playNameAt(
                                player.lastPlayer2,
                            )} 出的是 ${Oral.describe(pattern)}，一共 ${cards.size} 张。",
                        ),
                    ),
                    true,
                )
            }
            else -> {
                playHostSfx(panel.host, "focus")
                Feedback.instance.playFocus()
                panel.announce(
                    listOf(
                        TextMessage(
                            "${player.playNameAt(
                                player.lastPlayer2,
                            )} 出的是 ${Oral.describe(pattern)}，一共 ${cards.size} 张。",
                        ),
                    ),
                    true,
                )
            }
        }
    }
}
