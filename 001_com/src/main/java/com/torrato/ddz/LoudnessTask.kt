/*
 * Carries either a background-music loudness job (mode 0) or a speak-result handler (mode 1). The
 * constructor sets the mode and stores a Context or SessionState in target and a BgmTrack or
 * Speaker in owner, and run() casts them back per mode. Mode 0 resolves a cached file, finds a
 * stored or freshly measured gain, and posts a BackgroundMusicTask with it to
 * BgmPlayer.mainHandler. Mode 1 either resets the current session and recovers the engine, or
 * queues rejected text in jobQueue.
 */
package com.torrato.ddz

import android.content.Context
import android.gov.nist.core.mu3bd_2
import android.os.SystemClock

// 两种任务共用一个 Runnable：
// mode 0：取缓存文件并量响度，结果交给 BgmPlayer.mainHandler 去放；
// mode 1：处理 speak 的返回值（被拒收时复位并重建引擎，或挂起补念）。

class LoudnessTask : Runnable {
    val mode: Int
    val text: String
    val index: Int
    val result: Int
    /**
     * Typed Any, so it must match the mode the constructor set, or the cast in run() fails.
     */
    val target: Any
    val owner: Any
    val key: String

    constructor(index: Int, lane: SessionState, key: String, result: Int, speaker: Speaker, text: String) {
        mode = 1
        target = lane
        owner = speaker
        this.index = index
        this.key = key
        this.result = result
        this.text = text
    }

    constructor(ctx: Context, key: String, track: BgmTrack, index: Int, result: Int, text: String) {
        mode = 0
        target = ctx
        owner = track
        this.key = key
        this.index = index
        this.result = result
        this.text = text
    }

    override fun run() {
        if (mode == 0) {
            val ctx = target as Context
            val track = owner as BgmTrack
            val result = this.result
            val text = this.text
            val index = this.index
            val key = this.key
            // 取文件出错时当作没有文件
            val diskFile = runCatching {
                ApiClient.resolveCachedFile(track, PointsLogLoader(index, result, 1))
            }.getOrNull()
            var gain = 1.0f
            if (diskFile != null) {
                val executor = AudioLoudness.analysisExecutor
                // An empty key, a non-regular file or a zero-length file skips measurement and
                // keeps gain at 1.0.
                if (key.isNotEmpty() && diskFile.isFile && diskFile.length() > 0L) {
                    gain = if (AudioLoudness.hasStoredGain(ctx, key)) {
                        AudioLoudness.loadStoredGain(ctx, key)
                    } else {
                        val pending = AudioLoudness.pendingKeys
                        var claimed = false
                        synchronized(pending) {
                            // pendingKeys works as a claim set: add returns false when another
                            // thread already holds this key, so only one thread measures a given
                            // key at a time.
                            claimed = pending.add(key)
                            // 同一个 key 已有人在量：直接用已存的值
                            if (!claimed) gain = AudioLoudness.loadStoredGain(ctx, key)
                        }
                        if (claimed) {
                            try {
                                // 测量失败按 0 处理，不写入
                                val measured = runCatching { AudioLoudness.measureGain(diskFile) }
                                    .getOrNull()?.toFloat() ?: 0f
                                // A zero or negative result is neither saved nor used, so gain
                                // stays 1.0.
                                if (measured > 0f) {
                                    ctx.getSharedPreferences("bgm_loud", 0)
                                        .edit().putFloat(key, measured).apply()
                                    GameLog.flow("响度 | ${diskFile.name} 量完了：补偿 ${String.format("%.2f", measured)}（切换前先算好）")
                                    gain = measured
                                }
                            } finally {
                                // Removed in finally so a failure while saving still frees the key
                                // for later tasks.
                                synchronized(pending) { pending.remove(key) }
                            }
                        }
                        gain
                    }
                }
            }
            // Posted whether or not a file or a measured gain was found.
            BgmPlayer.mainHandler.post(BackgroundMusicTask(result, diskFile, text, index, key, gain))
        } else {
            val SessionState = target as SessionState
            val speaker = owner as Speaker
            val text = this.text
            val index = this.index
            val result = this.result
            val key = this.key
            // Only a result for the current utterance (index equal to sampleRate and a matching
            // voiceId) resets the session; for example, index 5 against sampleRate 6 falls to the
            // else branch.
            if (index == SessionState.sampleRate && SessionState.voiceId == key) {
                if (result != 0) {
                    GameLog.error("播报 | 合成器拒绝发声（speak 返回 $result）：${text.take(24)}")
                    SessionState.speaking = false
                    SessionState.startedAt = 0L
                    SessionState.lastSpeakMs = 0L
                    SessionState.outputSwitched = false
                    // Clearing voiceId stops a later result for this same utterance from matching
                    // the check above.
                    SessionState.voiceId = ""
                    SessionState.priority++
                    SessionState.active = true
                    Speaker.speakWithFlag(speaker, "合成器拒绝发声（speak 返回 $result）", false, 6)
                    // With a voice config the session goes to onRejected; otherwise the engine is
                    // rebuilt with a RebuildCallback holding the session, text and reason.
                    if (Speaker.hasVoiceConfig()) {
                        speaker.onRejected(SessionState, "引擎拒收（speak 返回 $result）")
                    } else {
                        val reason = "合成器拒收（speak 返回 $result）"
                        speaker.rebuildEngine(reason, true, RebuildCallback(0, SessionState, speaker, text, reason))
                    }
                }
            } else if (result != 0 && !speaker.playQueue.contains(key)) {
                val key = text.trim()
                if (key.isNotBlank()) {
                    val pending = speaker.jobQueue
                    // Capacity is enforced before the duplicate check, so when size has reached
                    // historyLimit the oldest entry is dropped even if the new text turns out to
                    // be a duplicate.
                    if (pending.size >= speaker.historyLimit) {
                        pending.removeFirst()
                    }
                    var dup = false
                    val iterator = pending.iterator()
                    while (iterator.hasNext()) {
                        if (iterator.next().first == key) {
                            dup = true
                            break
                        }
                    }
                    if (!dup) {
                        // Stamped with SystemClock.uptimeMillis, which does not advance during
                        // deep sleep.
                        pending.addLast(Pair(key, SystemClock.uptimeMillis()))
                    }
                }
                // Logged even when the trimmed text was blank and nothing was queued.
                mu3bd_2.flowLog2("保响 | 被打断的那一句其实是被引擎拒收的，挂起补念：", text.take(16), GameLog)
            }
        }
    }
}
