/*
 * Starts a MediaPlayer once it reports prepared; every kind calls start(), so kind never changes
 * the result.
 */
package com.torrato.ddz;

import android.media.MediaPlayer;

public final class PreparedStarter implements MediaPlayer.OnPreparedListener {
	public final int kind;
	public PreparedStarter(int kind) {
		this.kind = kind;
	}
	@Override public final void onPrepared(MediaPlayer mp) {
		switch (kind) {
			case 0: mp.start();
				break;
			default: mp.start();
				break;
		}
	}
}
