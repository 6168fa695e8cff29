/*
 * Static wrappers over Android audio and permission APIs, so callers can check or request
 * microphone access, list input or output devices, and start or adjust record and track builders.
 */
package com.torrato.ddz;

import android.app.Activity;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;

public abstract class AudioCompat {
    public static void requestAudioPermissions(Activity activity, String[] perms) {
        // 3088 is the request code handed back to the activity's permission result callback, so
        // the result handler has to match on it.
        activity.requestPermissions(perms, 3088);
    }

    public static AudioDeviceInfo[] getInputDevices(AudioManager am) {
        // 1 is AudioManager.GET_DEVICES_INPUTS, so only input devices such as microphones are
        // returned.
        return am.getDevices(1);
    }

    public static AudioDeviceInfo[] getOutputDevices(AudioManager am) {
        // 2 is AudioManager.GET_DEVICES_OUTPUTS, which lists only playback devices.
        return am.getDevices(2);
    }

    public static AudioRecord.Builder newAudioRecordBuilder() {
        return new AudioRecord.Builder();
    }

    public static AudioTrack.Builder withTransferModeZero(AudioTrack.Builder b) {
        // 0 is AudioTrack.MODE_STATIC, not MODE_STREAM.
        return b.setTransferMode(0);
    }

    public static AudioTrack.Builder withSessionIdZero(AudioTrack.Builder b) {
        // 0 is AudioManager.AUDIO_SESSION_ID_GENERATE, which asks the system for a new session id.
        return b.setSessionId(0);
    }

    public static int checkRecordPermission(Context ctx) {
        // Returns PackageManager.PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1).
        return ctx.checkSelfPermission("android.permission.RECORD_AUDIO");
    }
}
