/*
 * Forwards WebRTC microphone capture errors to an RtcClient. Each of the three callbacks stores
 * the result of RtcClient.micErrorMessage for the error text in the client's currentRoom field,
 * then logs the text with a prefix naming the failing stage.
 */
package com.torrato.ddz;

import livekit.org.webrtc.audio.JavaAudioDeviceModule;

public final class AudioRecordErrorForwarder implements JavaAudioDeviceModule.AudioRecordErrorCallback {
    public final RtcClient session;

    @Override
    public final void onWebRtcAudioRecordError(String errorMessage) {
        RtcClient session = this.session;
        session.currentRoom = RtcClient.micErrorMessage(session, errorMessage);
        this.session.log("实时语音 | 采集出错：" + errorMessage);
    }

    @Override
    public final void onWebRtcAudioRecordInitError(String errorMessage) {
        RtcClient session = this.session;
        session.currentRoom = RtcClient.micErrorMessage(session, errorMessage);
        this.session.log("实时语音 | 麦克风初始化失败：" + errorMessage);
    }

    @Override
    public final void onWebRtcAudioRecordStartError(JavaAudioDeviceModule.AudioRecordStartErrorCode errorCode, String errorMessage) {
        RtcClient session = this.session;
        session.currentRoom = RtcClient.micErrorMessage(session, errorMessage);
        this.session.log("实时语音 | 麦克风启动失败（" + errorCode + "）：" + errorMessage);
    }

    public AudioRecordErrorForwarder(RtcClient session) {
        this.session = session;
    }
}
