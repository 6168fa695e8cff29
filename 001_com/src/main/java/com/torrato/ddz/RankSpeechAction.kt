package com.torrato.ddz

import kotlin.jvm.internal.Lambda

class RankSpeechAction(@JvmField val activity: MainActivity, @JvmField val result: GameSummary, @JvmField val caseIndex: Int) : Lambda<Any?>(0), Function0<Any?> {

 override fun invoke(): Any? {
        // Both branches speak the same sentence, so caseIndex does not change the output: score
        // goes into formatRank and rank is appended after it.
        when (caseIndex) {
            0 -> {
                activity.speak(StringUtils.appendIntAndBuild(TextFormat.TextFormatter.formatRank(result.score, "\u4f60\u6392\u7b2c ", " \u540d\uff0c"), result.rank, " \u5206\u3002"))
            }
            else -> {
                activity.speak(StringUtils.appendIntAndBuild(TextFormat.TextFormatter.formatRank(result.score, "\u4f60\u6392\u7b2c ", " \u540d\uff0c"), result.rank, " \u5206\u3002"))
            }
        }
        return Unit
    }
}
