/*
 * Receives WebRTC microphone start and stop events, copies each one into the owning RtcClient's
 * audioReady flag, and writes a log line saying that live voice capture has started or stopped.
 */
package com.torrato.ddz;

import org.webrtc.audio.JavaAudioDeviceModule;

public final class AudioRecordCallback implements JavaAudioDeviceModule.AudioRecordStateCallback {
    public final RtcClient owner;

    public AudioRecordCallback(RtcClient owner) {
        this.owner = owner;
    }

    @Override
    public final void onWebRtcAudioRecordStart() {
        owner.audioReady = true;
        owner.log("实时语音 | 麦克风已开始采集");
    }

    @Override
    public final void onWebRtcAudioRecordStop() {
        owner.audioReady = false;
        owner.log("实时语音 | 麦克风已停止采集");
    }
}
