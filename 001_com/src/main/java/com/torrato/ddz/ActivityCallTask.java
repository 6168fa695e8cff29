/*
 * Captures four values at construction and, when run, forwards them unchanged to
 * MainActivity.scheduleNext2, so this call can be posted as a Runnable.
 */
package com.torrato.ddz;

public final class ActivityCallTask implements Runnable {

    public final int code;
    public final MainActivity activity;
    public final int index;
    public final long timestamp;

    public ActivityCallTask(int code, MainActivity activity, int index, long timestamp) {
        this.code = code;
        this.activity = activity;
        this.index = index;
        this.timestamp = timestamp;
    }

    @Override
    public final void run() {
        MainActivity.scheduleNext2(code, activity, index, timestamp);
    }
}
