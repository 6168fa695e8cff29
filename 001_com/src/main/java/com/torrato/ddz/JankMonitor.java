/*
 * Runs once per process: it records lastTick from the uptime clock, posts the ticker to the main
 * looper and starts a daemon background thread named ddz-jank.
 */
package com.torrato.ddz;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

public abstract class JankMonitor {
    public static volatile long lastTick;
    public static volatile boolean started;
    public static volatile boolean stopped;
    public static final Handler handler = new Handler(Looper.getMainLooper());
    public static final PeriodicTask2 ticker = new PeriodicTask2(0);

    public static void startJankMonitor() {
        if (started) return;
        started = true;
        // uptimeMillis leaves out deep sleep and sets the baseline before the first tick runs.
        lastTick = SystemClock.uptimeMillis();
        handler.post(ticker);
        Thread t = new Thread(new BackgroundJob(1));
        // Daemon status lets the process exit without waiting for this thread.
        t.setDaemon(true);
        t.setName("ddz-jank");
        t.start();
    }
}
