package com.torrato.ddz;

import android.os.SystemClock;

import java.io.File;

/**
 * Self-rescheduling task: kind 0 ticks the main-thread monitor every 150 ms,
 * other kinds snapshot the log file every 3 minutes once it grew by 4 KiB.
 */
public final class PeriodicTask2 implements Runnable {

    public final int kind;

    public PeriodicTask2(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                // Returning without re-posting ends the loop. Nothing in this task starts it
                // again.
                if (JankMonitor.stopped) return;
                boolean snapshot = JankMonitor.started;
                JankMonitor.lastTick = SystemClock.uptimeMillis();
                JankMonitor.handler.postDelayed(this, 150L);
                return;
            default:
                File file = FileLogWriter.crashFile;
                if (file != null && file.isFile()) {
                    long size = file.length();
                    // Growth is measured against FileLogWriter.lastFlushMillis. For example, with a
                    // value of 5000, a 9096-byte file triggers a snapshot and a 9095-byte file
                    // does not.
                    if (size - FileLogWriter.lastFlushMillis >= 4096L) {
                        // The snapshot runs on its own daemon thread, keeping file I/O off the
                        // handler's thread.
                        Thread thread = new Thread(new DeferredTask(this, file, size, 0),
                                "tj-log-snap");
                        thread.setDaemon(true);
                        thread.start();
                    }
                }
                // The task re-posts even when the file is missing, so the check keeps running.
                FileLogWriter.mainHandler.postDelayed(this, 180000L);
                return;
        }
    }
}
