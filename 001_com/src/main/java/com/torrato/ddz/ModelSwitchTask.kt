/*
 * A single Runnable carries four speech jobs, picked by kind. Each public constructor fixes kind
 * and stores its own arguments in the shared subject, label, payload and number fields. Kind 1
 * renders a short clip, checks that it is audible, and posts WarmupResultTask through the
 * speaker's main handler. Kind 2 rebuilds TTS with a WarmupRetry that carries the next retry
 * count. Kind 3 applies the noise mode and hands the result to NoiseToggleTask through
 * Haptics.postOnMain.
 */
package com.torrato.ddz

import android.content.Context
import android.speech.tts.TextToSpeech

// 播报相关的任务，按 kind 区分：
// 0：录音解码超时处理；1：TTS 预热并检测是否有声；2：重建 TTS 后再试；3：后台切换降噪模型，再回主线程收尾
class ModelSwitchTask private constructor(
    @JvmField val kind: Int,
    @JvmField val speaker: Speaker,
    @JvmField val subject: Any?,
    @JvmField val label: String,
    @JvmField val payload: Any?,
    @JvmField val number: Int
) : Runnable {

    /**
     * Here subject is the lane, label the text, payload the reason and number the retry count.
     */
    constructor(
        retry: Int,
        lane: SpeechLane,
        speaker: Speaker,
        text: String,
        why: String
    ) : this(2, speaker, lane, text, why, retry)

    /**
     * Here number carries the level, which kind 3 passes on to applyNoiseMode.
     */
    constructor(
        context: Context,
        level: Int,
        speaker: Speaker,
        name: String,
        rebuild: ResultListener
    ) : this(3, speaker, context, name, rebuild, level)

    /**
     * Here subject is the engine, label the text, payload the lane and number the token.
     */
    constructor(
        speaker: Speaker,
        tts: TextToSpeech,
        lane: SpeechLane,
        token: Int,
        text: String
    ) : this(1, speaker, tts, text, lane, token)

    /**
     * Here subject is the decode key, label the asset, payload the fallback text and number the
     * play token.
     */
    constructor(
        speaker: Speaker,
        key: Int,
        asset: String,
        token: Int,
        fallback: String
    ) : this(0, speaker, key, asset, fallback, token)

    override fun run() {
        when (kind) {
            0 -> {
                // Removing the key both tests and claims the pending decode, so a timeout that
                // arrives after the decode has already left the map does nothing. The seconds are
                // an integer division: 2500 ms logs 2.
                if (speaker.pendingDecodes.remove(subject as Int) != null) {
                    GameLog.log("播报 | 录音 $label 等了 ${speaker.decodeTimeoutMs / 1000} 秒还没解码完")
                    // 仍是同一轮播报且还在等这段录音时才改走兜底
                    if (number == speaker.playToken && speaker.waitingAsset == label) {
                        // Clearing waitingAsset first stops a later check against the same asset
                        // from matching again.
                        speaker.waitingAsset = null
                        speaker.onAssetFailed(label, payload as String, "解码超时")
                    }
                }
            }
            1 -> {
                val lane = payload as SpeechLane
                // The post-increment gives each warmup its own utterance id, such as "wr0" and
                // then "wr1".
                val id = "wr" + speaker.warmupSeq++
                val clip = speaker.renderToPcm(subject as TextToSpeech, "嗯", id, 1000L)
                // A clip that failed to render counts as silent.
                val ok = if (clip != null) {
                    val threshold = Speaker.silenceThreshold()
                    CacheStore.looksAudible(2, clip.pcm, 0, clip.pcm.size, threshold)
                } else {
                    false
                }
                speaker.mainHandler.post(WarmupResultTask(lane, ok, number, speaker, label))
            }
            2 -> {
                val lane = subject as SpeechLane
                val why = payload as String
                // The retry count grows by one for the next attempt; retry 1 passes 2 to
                // WarmupRetry.
                val next = number + 1
                speaker.rebuildTts(why, true, WarmupRetry(next, lane, speaker, label, why))
            }
            else -> {
                val context = subject as Context
                val rebuild = payload as ResultListener
                // result stays 0 if applyNoiseMode throws, so the NoiseToggleTask is still posted.
                var result = 0
                try {
                    result = CacheStore.applyNoiseMode(context, number, true,
                        VoiceSelectLambda(1, speaker),
                        InstallEvent(5, speaker)
                    )
                } catch (e: Throwable) {
                    // 失败时按 0 继续收尾
                }
                // These are read after the call whether it returned or threw.
                val err = Dfn3.lastError
                val ready = CacheStore.modelReady
                Haptics.postOnMain(NoiseToggleTask(result, number, context, speaker, ready, err, label, rebuild))
            }
        }
    }
}
