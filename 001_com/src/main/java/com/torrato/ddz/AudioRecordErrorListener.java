/*
 * Receives WebRTC microphone-capture error callbacks and reports each one to the owning RtcClient
 * in two ways. A user-facing message is stored in the owner's currentRoom field, and a log line is
 * written that includes the raw error text. Each callback overwrites currentRoom, so only the most
 * recent error is kept.
 */
package com.torrato.ddz;

import org.webrtc.audio.JavaAudioDeviceModule;

public final class AudioRecordErrorListener implements JavaAudioDeviceModule.AudioRecordErrorCallback {

    public final RtcClient owner;

    public AudioRecordErrorListener(RtcClient owner) {
        this.owner = owner;
    }

    @Override
    public final void onWebRtcAudioRecordError(String s) {
        RtcClient owner = this.owner;
        owner.currentRoom = RtcClient.micErrorMessage(owner, s);
        owner.log("\u5b9e\u65f6\u8bed\u97f3 | \u91c7\u96c6\u51fa\u9519\uff1a" + s);
    }

    @Override
    public final void onWebRtcAudioRecordInitError(String s) {
        RtcClient owner = this.owner;
        owner.currentRoom = RtcClient.micErrorMessage(owner, s);
        owner.log("\u5b9e\u65f6\u8bed\u97f3 | \u9ea6\u514b\u98ce\u521d\u59cb\u5316\u5931\u8d25\uff1a" + s);
    }

    @Override
    public final void onWebRtcAudioRecordStartError(JavaAudioDeviceModule.AudioRecordStartErrorCode errorCode, String s) {
        RtcClient owner = this.owner;
        // A start-state mismatch gets its own fixed message instead of the text micErrorMessage
        // builds from s; every other start error code falls through to micErrorMessage.
        boolean mismatch = errorCode == JavaAudioDeviceModule.AudioRecordStartErrorCode.AUDIO_RECORD_START_STATE_MISMATCH;
        owner.currentRoom = mismatch ? "\u9ea6\u514b\u98ce\u88ab\u522b\u7684\u5e94\u7528\u5360\u7740\u3002"
                : RtcClient.micErrorMessage(owner, s);
        owner.log("\u5b9e\u65f6\u8bed\u97f3 | \u9ea6\u514b\u98ce\u542f\u52a8\u5931\u8d25\uff08" + errorCode
                + "\uff09\uff1a" + s);
    }
}
