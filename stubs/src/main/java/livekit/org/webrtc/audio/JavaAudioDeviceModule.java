// Stand-in for the WebRTC copy bundled with the LiveKit Android SDK (livekit.org.webrtc.audio), which is not served
// here: only the members the app calls. No audio is recorded or played here.
package livekit.org.webrtc.audio;

import android.content.Context;
import android.media.AudioAttributes;

/** Keeps the settings and callbacks it is built with; it reads no audio. */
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

        public JavaAudioDeviceModule createAudioDeviceModule() { return new JavaAudioDeviceModule(this); }
    }

    private Builder settings;
    private boolean recording;

    JavaAudioDeviceModule() {}

    JavaAudioDeviceModule(Builder settings) { this.settings = settings; }

    /**
     * The capture starts when the room's microphone track goes live. No audio is read here: the record callbacks
     * report it started, or, without the RECORD_AUDIO permission, that the recorder could not be made.
     */
    public void startRecording() {
        if (recording || settings == null) return;
        if (settings.context.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
                != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            if (settings.errorCallback != null) settings.errorCallback.onWebRtcAudioRecordInitError("RECORD_AUDIO permission not granted");
            return;
        }
        recording = true;
        if (settings.stateCallback != null) settings.stateCallback.onWebRtcAudioRecordStart();
    }

    public void stopRecording() {
        if (!recording) return;
        recording = false;
        if (settings.stateCallback != null) settings.stateCallback.onWebRtcAudioRecordStop();
    }

    public void release() { stopRecording(); }
}
