// Stand-in for the LiveKit Android SDK (io.livekit:livekit-android), which is not served here: only the types and
// members the app calls. No media is sent or received here.
package io.livekit.android.audio

import java.nio.ByteBuffer

/** Sees each captured buffer before it is sent and returns its capture time. */
interface AudioBufferCallback {
    fun onBuffer(buffer: ByteBuffer, audioFormat: Int, channelCount: Int, sampleRate: Int, bytesRead: Int, captureTimeNs: Long): Long
}

interface AudioProcessorInterface {
    fun isEnabled(): Boolean
    fun getName(): String
    fun initializeAudioProcessing(sampleRateHz: Int, numChannels: Int)
    fun resetAudioProcessing(newRate: Int)
    fun processAudio(numBands: Int, numFrames: Int, buffer: ByteBuffer)
}

/** Processing hooked into the capture path (after WebRTC's own processing). */
data class AudioProcessorOptions(val capturePostProcessor: AudioProcessorInterface? = null)
