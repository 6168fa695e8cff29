/*
 * Runnable meant to be posted for later that acts on an audio lane only if lane.sr still equals
 * the laneId captured at construction. The kind value picks the AudioTrackManager call: completing
 * speech, playing or speaking the next item, marking speech started, or reporting an error with a
 * fixed message.
 */
package com.torrato.ddz

class PostedStateRunnable(val laneId: Int, val lane: Lane, val owner: AudioTrackManager, val kind: Int) : Runnable {
    override fun run() {
        // Each action only runs if the lane has not moved on since it was posted.
        when (kind) {
            0 -> if (laneId == lane.sr) owner.completeSpeech(lane)
            1 -> if (laneId == lane.sr) {
                // Speaks a fixed phrase before completeSpeech, so the lane completes only after
                // speak returns.
                owner.speak("加速合成连续空音")
                owner.completeSpeech(lane)
            }
            2 -> if (laneId == lane.sr) owner.playNext(lane)
            3 -> if (laneId == lane.sr) owner.markSpeechStarted(lane, "自播")
            4 -> if (laneId == lane.sr) owner.playNext(lane)
            5 -> if (laneId == lane.sr) owner.completeSpeech(lane)
            6 -> if (laneId == lane.sr) owner.reportError(lane, "备用引擎合成不出来")
            7 -> if (laneId == lane.sr) owner.reportError(lane, "看门狗：引擎不可用 + 超时")
            8 -> if (laneId == lane.sr) owner.reportError(lane, "看门狗：超时没回来")
            // Kind 9 and any unlisted kind, including negatives, both end in speakNext.
            9 -> if (laneId == lane.sr) owner.speakNext(lane)
            10 -> if (laneId == lane.sr) owner.reportError(lane, "引擎连续报错")
            else -> if (laneId == lane.sr) owner.speakNext(lane)
        }
    }
}
