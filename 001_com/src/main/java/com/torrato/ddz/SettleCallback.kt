/*
 * One Runnable serves two jobs, chosen by mode. The first public constructor sets mode 0 and
 * simply forwards its fields to MainActivity.settleRound. The second sets mode 1 and decides
 * whether a line of speech is spoken, probed again, or dropped. The private constructor stores
 * every field as Any, and run casts each one back to the type its public constructor accepted.
 */
package com.torrato.ddz

import kotlin.jvm.internal.Ref

class SettleCallback private constructor(
        private val mode: Int,
        private val lane: Any,
        private val flag: Boolean,
        private val attempt: Int,
        private val owner: Any,
        private val payload: Any) : Runnable {
    /**
     * The parameter order differs between the two public constructors, so callers must match each
     * signature.
     */
    constructor(lane: Ref.BooleanRef, attempt: Int, owner: MainActivity, flag: Boolean, payload: GameEngine) : this(
            0,
            lane,
            flag,
            attempt,
            owner,
            payload
    )
    constructor(lane: Lane, flag: Boolean, attempt: Int, owner: Speaker, payload: String) : this(
            1,
            lane,
            flag,
            attempt,
            owner,
            payload
    )
    override fun run() {
        when (mode) {
            0 -> {
                val ready = flag
                val engine = payload as GameEngine
                // The fields pass through unchanged, with flag as the ready argument.
                MainActivity.settleRound(
                        lane as Ref.BooleanRef,
                        attempt,
                        owner as MainActivity,
                        ready,
                        engine
                )
            }
            else -> {
                val lane = lane as Lane
                val ready = flag
                val attempt = attempt
                val owner = owner as Speaker
                val text = payload as String
                // Retries the engine probe up to 6 times before dropping the line.
                if (!lane.speaking) {
                    if (ready) {
                        // The success note is logged only for a retry, not for the first probe.
                        if (attempt > 0) android.gov.nist.core.mu3bd_2.ta(
                                "看门狗 | 探针第 ",
                                attempt + 1,
                                " 次过了，引擎能出声了",
                                Logger
                        )
                        Speaker.forwardSpeak(1, lane, owner, text, 12)
                    } else if (attempt < 5) {
                        // attempt starts at 0, so attempts 0 through 5 make six probes, and each
                        // failure schedules the next one with attempt + 1.
                        owner.scheduleCallback(attempt + 1, lane, text)
                    } else {
                        android.gov.nist.core.mu3bd_2.tb("看门狗 | 探了 6 次引擎都不能出声，这一句放弃：", text.take(24), Logger)
                        // When the line is dropped, the lane's speed is zeroed and the lane moves
                        // on to its next line.
                        lane.speed = 0f
                        owner.speakNext(lane)
                    }
                }
            }
        }
    }

}
