package callbacks

import com.torrato.ddz.AppSettings
import com.torrato.ddz.RtcClient
import org.webrtc.audio.JavaAudioDeviceModule
import java.nio.ByteBuffer

/**
 * Capture-buffer hook of the direct path's audio device module. Kind 2 mixes the captured system
 * audio (内录) into the microphone buffer; other kinds pass the buffer through.
 */
class AudioCallbacks(@JvmField val kind: Int, @JvmField val owner: RtcClient) : JavaAudioDeviceModule.AudioBufferCallback {
    override fun onBuffer(buffer: ByteBuffer, audioFormat: Int, channelCount: Int, sampleRate: Int, bytesRead: Int, captureTimeNs: Long): Long {
        if (kind == 2 && AppSettings.voiceSource() != "mic" && bytesRead > 0) {
            // A mixing failure leaves the buffer as captured.
            runCatching { owner.mixCapturedAudio(buffer, channelCount, sampleRate, AppSettings.voiceSource() == "sys", true) }
        }
        return captureTimeNs
    }
}
