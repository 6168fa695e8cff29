/*
 * Speaks the player's rank and score from a GameSummary when invoked, and returns Unit.
 */
package com.torrato.ddz

import kotlin.jvm.internal.Lambda

class RankSpeechAction(@JvmField val activity: MainActivity, @JvmField val result: GameSummary, @JvmField val caseIndex: Int) : Lambda<Any?>(0), Function0<Any?> {

 override fun invoke(): Any? {
        // Both branches speak the same sentence, so caseIndex does not change the output.
        when (caseIndex) {
            0 -> {
                // The rank phrase is built first and passed on, then myScore and its suffix are
                // appended after it, so rank always precedes score.
                activity.speak(StringUtils.appendIntAndBuild(TextFormat.TextFormatter.formatRank("\u4f60\u6392\u7b2c ", result.myRank, " \u540d\uff0c"), result.myScore, " \u5206\u3002"))
            }
            else -> {
                activity.speak(StringUtils.appendIntAndBuild(TextFormat.TextFormatter.formatRank("\u4f60\u6392\u7b2c ", result.myRank, " \u540d\uff0c"), result.myScore, " \u5206\u3002"))
            }
        }
        return Unit
    }
}
