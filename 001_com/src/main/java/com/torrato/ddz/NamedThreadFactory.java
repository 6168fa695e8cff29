/*
 * Creates threads for the app's executors, with kind choosing a fixed thread name and setup. Most
 * kinds yield daemon threads. Kinds 7, 8 and 9 yield non-daemon threads whose Android priority is
 * set on the thread itself, and kind 12 combines a background priority with daemon status. Kinds
 * 10 and 13 lower the Java priority, and kinds 2 and 3 hand construction to MainActivity.
 */
package com.torrato.ddz;

import android.os.Process;

import java.util.concurrent.ThreadFactory;

/**
 * Thread factory; kind selects the thread name and its daemon flag and priority.
 */
public final class NamedThreadFactory implements ThreadFactory {

    public final int kind;

    public NamedThreadFactory(int kind) {
        this.kind = kind;
    }

    /** Applies the priority on the new thread itself before running the task. */
    private static Runnable withPriority(Runnable runnable, int priority) {
        // Process.setThreadPriority with no thread id applies to the calling thread. That is why
        // it runs inside this wrapper on the new thread; called in newThread, it would change the
        // creating thread's priority instead.
        return () -> {
            Process.setThreadPriority(priority);
            // A null task still yields a thread that just sets its priority and ends, rather than
            // one that throws NullPointerException.
            if (runnable != null) {
                runnable.run();
            }
        };
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        Thread t;
        switch (kind) {
            case 0:
                t = new Thread(runnable, "ddz-http");
                t.setDaemon(true);
                return t;
            case 1:
                t = new Thread(runnable, "ddz-bgm-loud");
                t.setDaemon(true);
                return t;
            case 2:
                return MainActivity.newVoiceThread(runnable);
            case 3:
                return MainActivity.createMusicIoThread(runnable);
            case 4:
                t = new Thread(runnable, "ddz-ws-send");
                t.setDaemon(true);
                return t;
            case 5:
                t = new Thread(runnable, "ddz-audio");
                t.setDaemon(true);
                return t;
            case 6:
                t = new Thread(runnable, "ddz-cue");
                t.setDaemon(true);
                return t;
            case 7:
                t = new Thread(withPriority(runnable, Process.THREAD_PRIORITY_DEFAULT), "wsola-synth");
                return t;
            case 8:
                t = new Thread(withPriority(runnable, Process.THREAD_PRIORITY_BACKGROUND), "wsola-prewarm");
                return t;
            case 9:
                t = new Thread(withPriority(runnable, Process.THREAD_PRIORITY_BACKGROUND), "tts-disk");
                return t;
            case 10:
                t = new Thread(runnable, "ddz-tts-shadow");
                t.setDaemon(true);
                // Java priority 4 is one below Thread.NORM_PRIORITY (5); kind 13 uses 1, which is
                // Thread.MIN_PRIORITY.
                t.setPriority(4);
                return t;
            case 11:
                t = new Thread(runnable, "ddz-tts-ctl");
                t.setDaemon(true);
                return t;
            case 12:
                t = new Thread(withPriority(runnable, Process.THREAD_PRIORITY_BACKGROUND), "tts-probe");
                t.setDaemon(true);
                return t;
            case 13:
                t = new Thread(runnable, "ddz-tts-junk");
                t.setDaemon(true);
                t.setPriority(1);
                return t;
            default:
                // Any kind outside 0 to 13 lands here.
                t = new Thread(runnable, "tg-sync");
                t.setDaemon(true);
                return t;
        }
    }
}
