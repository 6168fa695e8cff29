package com.torrato.ddz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The headset-plug broadcast receiver of the voice client (type 0, target RtcClient).
 */
public final class NetworkReceiver extends BroadcastReceiver {
    public final int type;
    public final Object target;

    public NetworkReceiver(int type, Object target) {
        super();
        this.type = type;
        this.target = target;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (type) {
            case 0:
                ((RtcClient) target).updateMicRoute();
                return;
            // (R8-merged media3 audio-capabilities receiver kind 1 removed: unreachable from the app)
            // (R8-merged media3 NetworkTypeObserver receiver kind removed: unreachable from the app)
            default:
                return;
        }
    }
}
