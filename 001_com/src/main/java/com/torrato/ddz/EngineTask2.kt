/*
 * Runs one of several deferred actions against a Speaker, chosen by mode: resetting the active
 * job, forwarding a prewarm tick, verifying and playing a voice, or counting AudioTrack threads
 * against maxPending. The task itself writes only one Speaker field, channelCount, so consecutive
 * leak-check runs share that counter.
 */
package com.torrato.ddz

import android.gov.nist.core.mu3bd_2

class EngineTask2 : Runnable {
    val mode: Int
    val owner: Speaker
    val value: Int

    constructor(value: Int, owner: Speaker, mode: Int) {
        this.mode = mode
        this.owner = owner
        this.value = value
    }

    /**
     * Same fields with value and owner swapped in the parameter list; it delegates to the primary
     * constructor.
     */
    constructor(owner: Speaker, value: Int, mode: Int) : this(value, owner, mode)

    override fun run() {
        when (mode) {
            0 -> {
                // Acts only if queueSize has not changed since the task was built, so a stale task
                // does nothing.
                if (value == owner.queueSize) {
                    owner.resetJob(owner.activeJob)
                }
            }
            1 -> owner.onPrewarmTick(value)
            2 -> owner.onPrewarmTick(value)
            3 -> owner.onPrewarmTick(value)
            4 -> {
                if (value == owner.queueSize) {
                    owner.resetJob(owner.activeJob)
                }
            }
            5 -> owner.onPrewarmTick(value)
            6 -> if (owner.enabled2) {
                owner.verifyVoiceAndPlay(value + 1)
            }
            7 -> {
                if (value == owner.queueSize) {
                    owner.resetJob(owner.activeJob)
                }
            }
            else -> {
                val max = owner.maxPending
                if (value > max) {
                    owner.channelCount = owner.channelCount + 1
                    // Equality rather than >= means the error is logged once on the third
                    // consecutive over-limit run (e.g. three runs of 9 with max 8) and not again
                    // on the fourth.
                    if (owner.channelCount == 3) {
                        GameLog.error("音频 | 疑似 AudioTrack 泄漏：线程数 $value（阈值 $max）已连续 3 次")
                    }
                } else {
                    // The recovery message appears only after a run of three or more; the counter
                    // then restarts at zero.
                    if (owner.channelCount >= 3) {
                        mu3bd_2.ta("音频 | AudioTrack 线程数回落到 ", value, "，泄漏嫌疑解除", GameLog)
                    }
                    owner.channelCount = 0
                }
            }
        }
    }
}
