/*
 * Waits for the system audio mode to return to normal, then runs a callback only if the client is
 * still out of every room. run reposts itself on the client's delayHandler every 80 ms while
 * AudioManager reports a nonzero mode and uptime is before deadlineMillis. After that it invokes
 * the callback when there is no current rid, no connection and no room, and otherwise logs that
 * the callback was skipped.
 */
package com.torrato.ddz;

import android.media.AudioManager;
import android.os.SystemClock;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class AudioIdleRunner implements Runnable {
    public final long deadlineMillis;
    public final RtcClient session;
    public final Function0 callback;

    @Override
    public final void run() {
        RtcClient session = this.session;
        long deadlineMillis = this.deadlineMillis;
        AudioManager audio;
        try {
            // A failure here counts the same as a missing AudioManager: polling is skipped and the
            // room check runs at once.
            Object systemService = session.getContext().getSystemService("audio");
            audio = systemService instanceof AudioManager ? (AudioManager) systemService : null;
        } catch (Throwable t) {
            audio = null;
        }
        // deadlineMillis is compared with uptimeMillis, so past it the room check runs even if the
        // mode never returned to 0.
        if (audio != null && audio.getMode() != 0 && SystemClock.uptimeMillis() < deadlineMillis) {
            session.delayHandler.postDelayed(this, 80L);
        } else if (this.session.getCurrentRid().length() == 0 && this.session.connections.isEmpty() && this.session.room == null) {
            Function0 cb = this.callback;
            Throwable ef = null;
            try {
                cb.invoke();
            } catch (Throwable t) {
                ef = t;
            }
            if (ef != null) {
                Logger.INSTANCE.error("实时语音 | 交还后的那个回调失败了：" + ef);
            }
        } else {
            this.session.log("实时语音 | 交还后的那句提示不念了：人已经又进房间了");
        }
    }

    public AudioIdleRunner(long deadlineMillis, RtcClient session, Function0 function0) {
        this.deadlineMillis = deadlineMillis;
        this.session = session;
        this.callback = function0;
    }
}
