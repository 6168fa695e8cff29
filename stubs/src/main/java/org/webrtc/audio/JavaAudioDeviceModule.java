// Stand-in for WebRTC for Android (org.webrtc.audio, io.github.webrtc-sdk:android), which is not served here: only
// the members the app calls. No audio is recorded or played here.
package org.webrtc.audio;

import android.content.Context;
import android.media.AudioAttributes;
import java.nio.ByteBuffer;

/** Keeps the settings and callbacks it is built with; it never opens the microphone. */
public class JavaAudioDeviceModule implements AudioDeviceModule {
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

    /** Sees each captured buffer before it is sent and returns its capture time. */
    public interface AudioBufferCallback {
        long onBuffer(ByteBuffer buffer, int audioFormat, int channelCount, int sampleRate, int bytesRead, long captureTimeNs);
    }

    public static Builder builder(Context context) { return new Builder(context); }

    /** Without a device there is no built-in echo canceller or noise suppressor. */
    public static boolean isBuiltInAcousticEchoCancelerSupported() { return false; }

    public static boolean isBuiltInNoiseSuppressorSupported() { return false; }

    public static class Builder {
        final Context context;
        int inputSampleRate = 48000;
        int outputSampleRate = 48000;
        int audioSource;
        AudioAttributes audioAttributes;
        boolean stopRecordingOnMute = true;
        boolean stereoInput;
        boolean stereoOutput;
        boolean hardwareAec = true;
        boolean hardwareNs = true;
        AudioRecordStateCallback stateCallback;
        AudioRecordErrorCallback errorCallback;
        AudioBufferCallback bufferCallback;

        Builder(Context context) { this.context = context; }

        public Builder setInputSampleRate(int rate) { inputSampleRate = rate; return this; }
        public Builder setOutputSampleRate(int rate) { outputSampleRate = rate; return this; }
        public Builder setStopRecordingOnMute(boolean stop) { stopRecordingOnMute = stop; return this; }
        public Builder setUseStereoInput(boolean stereo) { stereoInput = stereo; return this; }
        public Builder setUseStereoOutput(boolean stereo) { stereoOutput = stereo; return this; }
        public Builder setUseHardwareAcousticEchoCanceler(boolean use) { hardwareAec = use; return this; }
        public Builder setUseHardwareNoiseSuppressor(boolean use) { hardwareNs = use; return this; }
        public Builder setAudioAttributes(AudioAttributes attributes) { audioAttributes = attributes; return this; }
        public Builder setAudioSource(int source) { audioSource = source; return this; }
        public Builder setAudioRecordStateCallback(AudioRecordStateCallback callback) { stateCallback = callback; return this; }
        public Builder setAudioRecordErrorCallback(AudioRecordErrorCallback callback) { errorCallback = callback; return this; }
        public Builder setAudioBufferCallback(AudioBufferCallback callback) { bufferCallback = callback; return this; }

        public JavaAudioDeviceModule createAudioDeviceModule() { return new JavaAudioDeviceModule(this); }
    }

    private final Builder settings;
    private boolean recording = false;

    JavaAudioDeviceModule(Builder settings) { this.settings = settings; }

    /** Recording never starts here, so there is nothing to stop and no stop callback. */
    public void requestStopRecording() {
        if (!recording) return;
        recording = false;
        if (settings.stateCallback != null) settings.stateCallback.onWebRtcAudioRecordStop();
    }

    public void setSpeakerMute(boolean mute) {}

    public void setMicrophoneMute(boolean mute) {}

    @Override
    public void release() { recording = false; }
}
