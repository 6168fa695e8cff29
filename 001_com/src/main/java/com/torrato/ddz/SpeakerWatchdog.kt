/*
 * Re-posts itself every WATCH_MS while the speaker is unavailable, until elapsedMs reaches
 * WATCH_MAX_MS. It then clears the speaker's completion and runs onTimeout.
 */
package com.torrato.ddz

import kotlin.jvm.internal.Ref

class SpeakerWatchdog(
    private val genToken: Int,
    private val activity: MainActivity,
    private val stepToken: Int,
    private val elapsedMs: Ref.LongRef,
    private val onTimeout: Runnable
) : Runnable {

    override fun run() {
        // A changed gen or stepToken means this step was superseded, so it stops quietly without
        // running onTimeout.
        if (!(genToken == activity.gen && stepToken == activity.stepToken)) return
        if (activity.speaker.isUnavailable && elapsedMs.element < activity.WATCH_MAX_MS) {
            elapsedMs.element += activity.WATCH_MS
            activity.handler.postDelayed(this, activity.WATCH_MS)
            return
        }
        if (activity.speaker.isUnavailable) {
            GameLog.flow("流程 | 播报超过 ${activity.WATCH_MAX_MS / 1000} 秒还没念完，强行推进")
        }
        activity.speaker.completion = null
        onTimeout.run()
    }
}
