package com.torrato.ddz

/** Posted by [RtcClient]: 1 applies the headset route, 2 is the capture watchdog. */
class ClientTask(@JvmField val owner: RtcClient, @JvmField val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            1 -> owner.updateMicRoute()
            2 -> {
                // The 60 s capture check sleeps, so it runs on its own thread, one at a time.
                if (!owner.captureThreadStarted) {
                    owner.captureThreadStarted = true
                    Thread(LiveVoiceTask(owner, 3), "ddz-mic-watch").start()
                }
            }
            else -> owner.refreshStats()
        }
    }
}

/** Posted by [RtcClient]: 0 polls the headset. */
class CheckTask(@JvmField val owner: RtcClient, @JvmField val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> owner.checkHeadset()
            else -> owner.refreshStats()
        }
    }
}
