/*
 * One receiver class with two roles, chosen by kind. Kind 0 debounces a route update: unless
 * routing is paused, it drops any pending routeTask on the main handler and reposts it 300 ms
 * later. Any other kind calls schedulePresses with the reason "becoming_noisy".
 */
package com.torrato.ddz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

public final class NoisyAudioReceiver extends BroadcastReceiver {
    public final int kind;
    public final AudioController session;

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (this.kind) {
            case 0: {
                AudioController session = this.session;
                if (!session.routingPaused) {
                    Handler handler = session.mainHandler;
                    TaskRunner task = session.routeTask;
                    // Removing before reposting means a burst of broadcasts produces one run, 300
                    // ms after the last one.
                    handler.removeCallbacks(task);
                    handler.postDelayed(task, 300L);
                }
                return;
            }
            default:
                this.session.schedulePresses("becoming_noisy");
                return;
        }
    }

    public NoisyAudioReceiver(AudioController session, int n) {
        this.kind = n;
        this.session = session;
    }
}
