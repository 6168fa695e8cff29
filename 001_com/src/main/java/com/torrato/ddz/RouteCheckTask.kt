package com.torrato.ddz

/**
 * Posted by TaskRunner kind 0, 800 ms after a Bluetooth route change. If no newer route change
 * came in between ([generation] still current) and the output is still not on the speaker, the
 * speaker route is watched again.
 */
internal class RouteCheckTask(
    private val generation: Int,
    private val controller: AudioController,
    private val kind: Int,
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                val c = controller
                if (generation != c.routeGeneration || generation != c.pendingGeneration) return
                if (c.earpieceChosen || c.hasHeadset()) return
                if (!c.isSpeakerOn()) {
                    c.log("实时语音 | 扬声器｜蓝牙变动后还不是扬声器（${c.describeRoute()}），再盯一轮")
                    c.startWatchdog()
                }
            }
        }
    }
}
