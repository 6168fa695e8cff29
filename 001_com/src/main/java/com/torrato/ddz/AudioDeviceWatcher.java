package com.torrato.ddz;

import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;

/**
 * Audio device watcher. kind 0 expects a RtcClient target and re-routes its mic on every device
 * change; the other kinds belonged to media3's AudioCapabilitiesReceiver, which this build leaves out.
 */
public final class AudioDeviceWatcher extends AudioDeviceCallback {
	public final int kind;
	public final Object target;
	public AudioDeviceWatcher(int kind, Object target) {
		this.kind = kind;
		this.target = target;
	}
	@Override public final void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
		switch (kind) {
			// Any device change recomputes the mic route, and the device array is not inspected.
			case 0: ((RtcClient) target).updateMicRoute();
				break;
			// Other kinds served media3's AudioCapabilitiesReceiver (R8-inlined), which is not part of this
			// build (the music player uses MediaPlayer), so nothing creates them any more.
			default:
				break;
		}
	}
	@Override public final void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
		switch (kind) {
			case 0: ((RtcClient) target).updateMicRoute();
				break;
			default:
				break;
		}
	}
}
