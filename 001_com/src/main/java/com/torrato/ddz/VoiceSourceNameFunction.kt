/*
 * Maps an audio source key to its display label through GameSettingsMenu; instance shares one
 * stateless object.
 */
package com.torrato.ddz

class VoiceSourceNameFunction : (String) -> String {
    override fun invoke(source: String): String {
        return GameSettingsMenu.getAudioSourceLabel(source)
    }

    companion object {
        val instance: VoiceSourceNameFunction = VoiceSourceNameFunction()
    }
}
