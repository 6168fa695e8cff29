/*
 * Runs one queued step of speech for a lane: it calls owner.speak with the next step number, but
 * only while laneIndex still matches the lane's sampleRate, so stale tasks do nothing.
 */
package com.torrato.ddz

class LaneSpeakTask(
    val laneIndex: Int,
    val lane: SessionState,
    val owner: AudioTrackManager,
    val text: String,
    val step: Int,
    val enabled: Boolean,
    val depth: Int,
    val kind: Int
) : Runnable {

    override fun run() {
        when (kind) {
            0 -> {
                if (laneIndex == lane.sampleRate) {
                    owner.speak(lane, text, step + 1, enabled, depth)
                }
            }
            else -> {
                if (laneIndex == lane.sampleRate) {
                    owner.speak(lane, text, step + 1, enabled, depth)
                }
            }
        }
    }
}
