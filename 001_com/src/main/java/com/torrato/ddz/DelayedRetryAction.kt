package com.torrato.ddz

class DelayedRetryAction(private val owner: VoiceEngine, private val callback: () -> Unit, private val kind: Int) : () -> Unit {
    override fun invoke() {
        // libName is read at call time. Only kind 0 passes forTalkBack.
        when (kind) {
            0 -> VoiceLibManager.switchVoiceLib(owner.libName, callback, forTalkBack = true)
            else -> VoiceLibManager.switchVoiceLib(owner.libName, callback)
        }
    }
}
