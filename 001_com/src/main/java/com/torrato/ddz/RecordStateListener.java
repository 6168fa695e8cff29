/*
 * Mirrors WebRTC microphone start and stop callbacks into the host's audioReady flag, setting the
 * flag before logging each change through host.log.
 */
package com.torrato.ddz;

import livekit.org.webrtc.audio.JavaAudioDeviceModule;

/** 跟踪麦克风是否在采集，并记日志。 */
public final class RecordStateListener implements JavaAudioDeviceModule.AudioRecordStateCallback {
    public final RtcClient host;

    @Override
    public final void onWebRtcAudioRecordStart() {
        host.audioReady = true;
        host.log("实时语音 | 麦克风已开始采集");
    }

    @Override
    public final void onWebRtcAudioRecordStop() {
        host.audioReady = false;
        host.log("实时语音 | 麦克风已停止采集");
    }

    public RecordStateListener(final RtcClient host) {
        this.host = host;
    }
}
