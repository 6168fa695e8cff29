package com.torrato.ddz

import android.speech.tts.UtteranceProgressListener

/**
 * Engine progress events for the speaker. Kind 1 is the main engine (`tts`), kind 2 the backup engine
 * (`ttsEngine`). Events arrive on the engine's binder thread; the speaker moves them to the main thread.
 */
class UtteranceCallback(private val kind: Int, private val owner: AudioTrackManager) : UtteranceProgressListener() {
    override fun onStart(utteranceId: String?) {
        owner.onUtteranceEvent(kind, utteranceId ?: return, AudioTrackManager.EVENT_START)
    }

    override fun onDone(utteranceId: String?) {
        owner.onUtteranceEvent(kind, utteranceId ?: return, AudioTrackManager.EVENT_DONE)
    }

    @Deprecated("Deprecated in Java")
    override fun onError(utteranceId: String?) {
        owner.onUtteranceEvent(kind, utteranceId ?: return, AudioTrackManager.EVENT_ERROR)
    }

    override fun onError(utteranceId: String?, errorCode: Int) {
        owner.onUtteranceEvent(kind, utteranceId ?: return, AudioTrackManager.EVENT_ERROR)
    }

    override fun onStop(utteranceId: String?, interrupted: Boolean) {
        owner.onUtteranceEvent(kind, utteranceId ?: return, AudioTrackManager.EVENT_STOP)
    }
}
