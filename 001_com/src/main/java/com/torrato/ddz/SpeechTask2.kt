/*
 * A single Runnable that performs one of several speech-synthesis steps for AudioTrackManager,
 * selected by mode. The secondary constructors only reorder arguments, and the four-argument ones
 * fix mode at 4 or 1. Mode 0 re-synthesizes a sentence into the cache, modes 2 and 3 schedule a
 * retry with the next attempt number, mode 4 checks that the engine is ready before handing off to
 * ModelSwitchTask, and mode 5 runs mode 0 on timerExecutor. Modes 1, 6 and the default act only
 * while attempt equals lane.sampleRate.
 */
package com.torrato.ddz

import android.gov.nist.core.mu3bd_2
import android.os.SystemClock

/** 语音合成的延时、重试与补合成任务，按 mode 分派。 */
class SpeechTask2(val attempt: Int, val lane: Lane, val mgr: AudioTrackManager, val text: String, val mode: Int) : Runnable {
    override fun run() {
        when (mode) {
            0 -> {
                // If a synthesis is already running, this waits 1 s and retries via mode 2. If the
                // channel is speaking or has been idle for less than 900 ms, it waits 1.2 s via
                // mode 3.
                if (mgr.isSeeking) { mgr.mainHandler.postDelayed(SpeechTask2(mgr, lane, text, attempt, 2), 1000L); return }
                val idle = SystemClock.uptimeMillis() - mgr.lastActivityTime
                if (mgr.mainChannel.speaking || idle < 900L) { mgr.mainHandler.postDelayed(SpeechTask2(mgr, lane, text, attempt, 3), 1200L); return }
                val engine = mgr.tts
                if (engine != null && mgr.enabled2 && mgr.active) {
                    val key = mgr.buildCacheKey(0f, text, false)
                    if (mgr.loadCachedSound(key, text) == null) {
                        // isSeeking is set before the blocking call so other mode 0 runs back off.
                        // Both isSeeking and the dedup entry are reset whether the call succeeds
                        // or throws.
                        mgr.isSeeking = true
                        try {
                            val pcm = AudioTrackManager.speakWithTimeout(mgr, engine, text, "ws${mgr.pendingCount++}", 15000L, 16)
                            if (pcm != null) { mgr.cacheSynthesized(key, text, pcm); Logger.update("缓存 | 补合成成功，这一句下次走自播：" + text.take(20)) }
                            else Logger.update("缓存 | 补合成没成（引擎没给出 PCM）：" + text.take(20))
                        } catch (t: Throwable) { mgr.isSeeking = false; mgr.dedupKeys.remove(text); throw t }
                        mgr.isSeeking = false
                    }
                }
                // Removing the text from dedupKeys lets the same sentence be queued again.
                mgr.dedupKeys.remove(text)
            }
            // A letter-and-digit count outside 1 to 6 triggers a flagged announcement before the
            // lane is completed.
            1 -> { if (attempt == lane.sampleRate) { val x = text.filter { ch -> ch.isLetterOrDigit() }.length; if (x !in 1..6) AudioTrackManager.speakWithFlag(mgr, mu3bd_2.concatLong(mgr.cacheWindowMs2 / 1000, "加速合成 ", " 秒没回调"), false, 6); mgr.completeSpeech(lane) } }
            2 -> { mgr.scheduleRetry(attempt + 1, lane, text) }
            3 -> { mgr.scheduleRetry(attempt + 1, lane, text) }
            // Without a ready engine, this reschedules while attempt is below 4, then logs and
            // gives up.
            4 -> { if (lane.speaking) return; val r = mgr.tts; if (r != null && mgr.enabled2) (mgr.lazyDefaults.value).execute(ModelSwitchTask(mgr, r, lane, attempt, text)) else if (attempt < 4) mgr.scheduleCallback(attempt + 1, lane, text) else mu3bd_2.tb("看门狗 | 引擎一直没就绪，这一句放弃：", text.take(24), Logger) }
            5 -> { mgr.timerExecutor.execute(SpeechTask2(mgr, text, lane, attempt, 0)) }
            6 -> { if (attempt == lane.sampleRate) mgr.logSelfPlay(lane, "自播：" + text) }
            else -> { if (attempt == lane.sampleRate && !lane.speaking) AudioTrackManager.speakWithSlot(1, lane, mgr, text, 12) }
        }
    }

    constructor(lane: Lane, mgr: AudioTrackManager, attempt: Int, text: String) : this(attempt, lane, mgr, text, 4)
    constructor(attempt: Int, lane: Lane, text: String, mgr: AudioTrackManager) : this(attempt, lane, mgr, text, 1)
    constructor(mgr: AudioTrackManager, lane: Lane, text: String, attempt: Int, mode: Int) : this(attempt, lane, mgr, text, mode)
    constructor(mgr: AudioTrackManager, text: String, lane: Lane, attempt: Int, mode: Int) : this(attempt, lane, mgr, text, mode)
}
