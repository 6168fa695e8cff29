/*
 * Plays the "ok" sound through Haptics.feedback when it is set, then passes its target and both
 * arguments to VoiceLibManager.startVoiceTraining with false and returns Unit, whatever kind is.
 */
package com.torrato.ddz

class ResultCallback(val target: AudioFile, val kind: Int) : (String?, PcmChunk?) -> Any {
    override fun invoke(op: String?, state: PcmChunk?): Any {
        return when (kind) {
            0 -> {
                Haptics.feedback?.playSound("ok")
                VoiceLibManager.startVoiceTraining(target, op, state, false)
                Unit
            }
            else -> {
                Haptics.feedback?.playSound("ok")
                VoiceLibManager.startVoiceTraining(target, op, state, false)
                Unit
            }
        }
    }
}
