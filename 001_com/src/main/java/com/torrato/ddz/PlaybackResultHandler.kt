/*
 * Passes a clone-recording result to VoiceLibManager.finishCloneRecording. Kind 0 marks it long,
 * and other kinds play the ok sound first when feedback exists and mark it short.
 */
package com.torrato.ddz

class PlaybackResultHandler(
    private val tag: String,
    private val callback: () -> Unit,
    private val kind: Int
) : (String?, PcmChunk?) -> Unit {
    override fun invoke(key: String?, chunk: PcmChunk?) {
        when (kind) { 0 -> { VoiceLibManager.finishCloneRecording(tag, callback, key, chunk, isLong = true) } else -> { Haptics.feedback?.let { it.playSound("ok") }; VoiceLibManager.finishCloneRecording(tag, callback, key, chunk, isLong = false) } }
    }
}
