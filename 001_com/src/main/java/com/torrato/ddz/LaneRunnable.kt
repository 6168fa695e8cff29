/*
 * Runs one deferred step for a lane on its AudioTrackManager: kinds 0 to 3 advance the lane, while
 * 4 and every other value report an engine start failure with differing messages.
 */
package com.torrato.ddz

class LaneRunnable(val owner: AudioTrackManager, val lane: SessionState, private val kind: Int) :
    Runnable {
    override fun run() {
        when (kind) {
            0 -> owner.advance(lane)
            1 -> owner.advance(lane)
            2 -> owner.advance(lane)
            3 -> owner.advance(lane)
            4 -> owner.reportError(lane, "内置语音也起不来")
            else -> owner.reportError(lane, "备用引擎也起不来")
        }
    }
}
