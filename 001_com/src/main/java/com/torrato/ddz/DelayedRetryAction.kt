package com.torrato.ddz

class DelayedRetryAction(private val owner: TtsEngine, private val callback: () -> Unit, private val kind: Int) : () -> Unit {
    override fun invoke() {
        // The engine's package (its library name) is read at call time. Only kind 0 passes forTalkBack.
        when (kind) {
            0 -> VoiceLibManager.switchVoiceLib(owner.pkg, callback, forTalkBack = true)
            else -> VoiceLibManager.switchVoiceLib(owner.pkg, callback)
        }
    }
}
