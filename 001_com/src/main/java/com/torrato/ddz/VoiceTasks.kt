package com.torrato.ddz

import kotlinx.coroutines.launch

/** Posted by [RtcClient]: 1 applies the headset route, 2 is the capture watchdog, 3 the monitor tick. */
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
            3 -> owner.monitorTick()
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

/**
 * Posted by the voice client. 5: the relay-token timeout of room [key] (player [arg]); 6: closes a
 * dropped direct connection ([arg]) on the main thread.
 */
class RtcTask(@JvmField val owner: RtcClient, @JvmField val key: String, @JvmField val arg: Any?, @JvmField val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            5 -> {
                if (owner.pendingTimeout === this) owner.pendingTimeout = null
                // Only the room this timeout was set for counts, and only while the token is still missing.
                if (owner.roomId != key || owner.enabled || owner.transportStage != 0) return
                val attempt = owner.tokenAttempts
                owner.tokenAttempts = attempt + 1
                owner.log("实时语音 | 中继票 5 秒没到（第 ${attempt + 1} 轮）")
                // After three rounds the sender path decides: wait for the relay or fall back.
                owner.coroutineScope.launch { tokenRelayCoroutine(0L, owner, attempt + 1 >= 3, attempt) }
                if (attempt + 1 < 3) owner.scheduleTimeout(key, arg as? String ?: "")
            }
            6 -> {
                val pc = arg as? org.webrtc.PeerConnection ?: return
                runCatching { pc.close() }
                runCatching { pc.dispose() }
            }
            else -> owner.refreshStats()
        }
    }
}

/** RtcClient.postTask: runs [what] at uptime [runAt], reposting itself until then. */
class RtcDelayedTask(@JvmField val runAt: Long, @JvmField val owner: RtcClient, @JvmField val what: () -> Unit) : Runnable {
    override fun run() {
        val wait = runAt - android.os.SystemClock.uptimeMillis()
        if (wait > 0) {
            owner.taskHandler.postDelayed(this, wait)
            return
        }
        what()
    }
}
