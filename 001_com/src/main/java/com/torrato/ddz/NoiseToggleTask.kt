/*
 * Reports the outcome of a noise-reduction change and stores the mode that ends up in force. When
 * the mode reached equals the target, it saves that mode, restarts the audio chain on a new thread
 * and speaks a summary. Otherwise it probes for a fallback. A probe result of 1 drops to mode 1,
 * and any other result resets to mode 0 and clears the loader and download state. onDone runs last
 * on every path.
 */
package com.torrato.ddz

import android.content.Context
import com.torrato.ddz.Formatter

class NoiseToggleTask(
    val mode: Int,
    val targetMode: Int,
    val context: Context,
    val speaker: AudioTrackManager,
    val useCustomModel: Boolean,
    val customText: String,
    val defaultVoice: String,
    val onDone: () -> Unit,
) : Function0<Unit> {

    override fun invoke() {
        val ctx = context
        val spk = speaker
        val mode = mode
        val customText = customText
        val target = targetMode
        if (mode == target) {
            AppSettings.setNoiseReduce(mode)
            Thread(AudioChainTask(ctx, "改麦克风降噪", 0), "audio-chain").start()
            // With useCustomModel set, customText fills the middle of the message; otherwise
            // defaultVoice does.
            val defaultMsg = if (useCustomModel) customText.ifBlank { "" } else defaultVoice
            val summary = if (useCustomModel)
                "高精度模型没下下来，先用手机里自带的模型按增强强度跑。"
            else
                "装好了，现在用"
            val tail = if (useCustomModel)
                "有网了再拧一下这个开关，会自动重下。"
            else
                "降噪，开着的麦已经按新档位处理。"
            val msg = Formatter.compose(summary, defaultMsg, tail)
            AudioTrackManager.enqueueBroadcast(spk, listOf(TextPayload(msg)), true, false, null, null, 28)
        } else {
            // Any throwable from probeTts counts as 0, which sends control to the full reset
            // branch.
            val ready = try { GameLoader.probeTts(ctx, 1, false, 28) } catch (_: Throwable) { 0 }
            if (ready == 1) {
                AppSettings.setNoiseReduce(1)
                val msg = Formatter.compose(
                    "增强没能装起来，先给你用标准降噪。",
                    if (customText.isBlank()) "" else customText,
                    "想再试一次就再拧一下这个开关。"
                )
                AudioTrackManager.enqueueBroadcast(spk, listOf(TextPayload(msg)), true, false, null, null, 28)
            } else {
                AppSettings.setNoiseReduce(0)
                GameLoader.mode = 0
                GameLoader.downloading = false
                // release() runs under Dfn3.lock, and any error it throws is ignored so the
                // failure message still goes out.
                runCatching { synchronized(Dfn3.lock) { Dfn3.release() } }
                val fail = if (customText.isBlank()) "手机可能不支持。" else customText
                val msg = Formatter.compose(
                    "这个降噪没能装起来，已经退回关闭状态。",
                    fail,
                    "通话本身不受影响。"
                )
                AudioTrackManager.enqueueBroadcast(spk, listOf(TextPayload(msg)), true, false, null, null, 28)
            }
        }
        // Errors from onDone are swallowed, so the task does not throw after its message is
        // queued.
        runCatching { onDone() }
    }
}
