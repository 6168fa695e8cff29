// Stand-in for the WebRTC copy bundled with the LiveKit Android SDK (livekit.org.webrtc.audio), which is not served
// here: only the members the app calls. No audio is recorded or played here.
package livekit.org.webrtc.audio;

import android.content.Context;
import android.media.AudioAttributes;

/** Keeps the settings and callbacks it is built with; it never opens the microphone. */
public class JavaAudioDeviceModule {
    public enum AudioRecordStartErrorCode { AUDIO_RECORD_START_EXCEPTION, AUDIO_RECORD_START_STATE_MISMATCH }

    public interface AudioRecordStateCallback {
        void onWebRtcAudioRecordStart();
        void onWebRtcAudioRecordStop();
    }

    public interface AudioRecordErrorCallback {
        void onWebRtcAudioRecordInitError(String errorMessage);
        void onWebRtcAudioRecordStartError(AudioRecordStartErrorCode errorCode, String errorMessage);
        void onWebRtcAudioRecordError(String errorMessage);
    }

    public static Builder builder(Context context) { return new Builder(context); }

    public static class Builder {
        final Context context;
        int inputSampleRate = 48000;
        int outputSampleRate = 48000;
        int audioSource;
        AudioAttributes audioAttributes;
        boolean hardwareAec = true;
        boolean hardwareNs = true;
        AudioRecordStateCallback stateCallback;
        AudioRecordErrorCallback errorCallback;

        Builder(Context context) { this.context = context; }

        public Builder setInputSampleRate(int rate) { inputSampleRate = rate; return this; }
        public Builder setOutputSampleRate(int rate) { outputSampleRate = rate; return this; }
        public Builder setUseHardwareAcousticEchoCanceler(boolean use) { hardwareAec = use; return this; }
        public Builder setUseHardwareNoiseSuppressor(boolean use) { hardwareNs = use; return this; }
        public Builder setAudioAttributes(AudioAttributes attributes) { audioAttributes = attributes; return this; }
        public Builder setAudioSource(int source) { audioSource = source; return this; }
        public Builder setAudioRecordStateCallback(AudioRecordStateCallback callback) { stateCallback = callback; return this; }
        public Builder setAudioRecordErrorCallback(AudioRecordErrorCallback callback) { errorCallback = callback; return this; }

        public JavaAudioDeviceModule createAudioDeviceModule() { return new JavaAudioDeviceModule(); }
    }

    JavaAudioDeviceModule() {}

    public void release() {}
}
