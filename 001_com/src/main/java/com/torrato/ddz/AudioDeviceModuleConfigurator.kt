/*
 * Builds the audio-device settings for a WebRTC voice session and is passed to the builder as a
 * function. The hardware echo canceller follows headset state and settings, noise suppression is
 * off, and both sample rates are 48 kHz. Usage is voice communication or media, and recording
 * callbacks report to the owner.
 */
package com.torrato.ddz

import android.media.AudioAttributes
import livekit.org.webrtc.audio.JavaAudioDeviceModule

class AudioDeviceModuleConfigurator(
    private val owner: VoiceChatManager,
    private val source: Int,
    private val voiceCall: Boolean
) : (JavaAudioDeviceModule.Builder) -> Unit {
    override fun invoke(builder: JavaAudioDeviceModule.Builder) {
        // Both inputs are negated, so resolveAec receives true when no headset is plugged in and
        // when the mic-headset setting is off.
        builder.setUseHardwareAcousticEchoCanceler(AudioConfig2.resolveAec(!owner.headsetPlugged, !AppSettings.isMicHeadset()))
        builder.setUseHardwareNoiseSuppressor(false).setInputSampleRate(48000).setOutputSampleRate(48000)
        builder.setAudioSource(source)
        builder.setAudioAttributes(AudioAttributes.Builder().setUsage(if (voiceCall) AudioAttributes.USAGE_VOICE_COMMUNICATION else AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
        builder.setAudioRecordStateCallback(RecordStateListener(owner))
        builder.setAudioRecordErrorCallback(RecordErrorListener(owner))
    }
}
