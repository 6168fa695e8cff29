package com.torrato.ddz;

import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;

/**
 * One callback class serves two owners. kind 0 expects a RtcClient target and any other
 * value expects u43eu44c.u43eu4bb_2. A mismatched target throws ClassCastException.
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
			default: ((u43eu44c.u43eu4bb_2) target).iу(u43eu44c.u3b9_2.іx(((u43eu44c.u43eu4bb_2) target).iу, ((u43eu44c.u43eu4bb_2) target).υγ, ((u43eu44c.u43eu4bb_2) target).pϳχ));
				break;
		}
	}
	@Override public final void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
		switch (kind) {
			case 0: ((RtcClient) target).updateMicRoute();
				break;
			default:
				// pϳχ is cleared before iу is recomputed, so іx sees null rather than the stale
				// value. Keep this order.
				if (u445u131.n_2.ьуχ(removedDevices, ((u43eu44c.u43eu4bb_2) target).pϳχ)) {
					((u43eu44c.u43eu4bb_2) target).pϳχ = null;
				}
				((u43eu44c.u43eu4bb_2) target).iу(u43eu44c.u3b9_2.іx(((u43eu44c.u43eu4bb_2) target).iу, ((u43eu44c.u43eu4bb_2) target).υγ, ((u43eu44c.u43eu4bb_2) target).pϳχ));
				break;
		}
	}
}
