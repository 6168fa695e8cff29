/*
 * Mode 0 switches to an already-downloaded neural voice; any other mode stops the preview player
 * and downloads the voice before switching. Progress is spoken through Feedback, and both paths
 * return silently when its context or feedback object is null.
 */
package com.torrato.ddz

internal class VoiceSwitchAction2(
    @JvmField val voice: TtsModel,
    @JvmField val onDone: () -> Unit,
    @JvmField val onError: () -> Unit,
    @JvmField val mode: Int,
) : () -> Unit {
    override fun invoke() {
        when (mode) {
            0 -> {
                val ctx = Feedback.appContext ?: return
                val f = Feedback.feedback ?: return
                // Matches an exact voice id or one containing the model id followed by "#", and
                // the first match wins.
                val found = ModelStore.listVoices(ctx).filter {
                    it.voiceId == voice.modelId || it.voiceId.contains("${voice.modelId}#")
                }
                if (found.isEmpty()) {
                    f.playSound("error")
                    f.announceMessages(listOf(SpeechLine("没找到${voice.displayLabel}已经下载好的文件，可能上次没装完整。再下载一次试试。")), cutInterrupt = true)
                    return
                }
                f.announceMessages(listOf(SpeechLine("正在切换到${voice.displayLabel}，请稍等。")), cutInterrupt = true)
                VoiceLibManager.switchVoiceLib("@neural", onDone, voiceId = found.first().voiceId)
            }
            else -> {
                // The shared player is cleared before stop and release, and failures of either are
                // ignored.
                PlaybackState.mediaPlayer?.let { p ->
                    PlaybackState.mediaPlayer = null
                    runCatching { p.stop() }
                    runCatching { p.release() }
                }
                val voiceId = voice.modelId
                // On success this redraws the model's page (onError is its rebuild) and switches to
                // the downloaded voice; on failure it calls onError only.
                val finished = { ok: Boolean ->
                    if (ok) { onError(); VoiceLibManager.switchVoiceLib("@neural", onDone, voiceId = voiceId) }
                    else onError()
                }
                val f = Feedback.feedback ?: return
                val ctx = Feedback.appContext ?: return
                val label = voice.displayLabel
                f.announceMessages(listOf(SpeechLine("开始下载${label}，大约几十兆，请稍等。")), cutInterrupt = true)
                // The download runs on a new thread, and its success callback goes through
                // finished(true).
                Thread(DownloadTask(ctx, voiceId, f, label, { finished(true) })).start()
            }
        }
    }
}
