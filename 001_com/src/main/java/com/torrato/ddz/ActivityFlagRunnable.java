/*
 * Captures a flag, a MainActivity and an int so that a later run() can pass them to
 * MainActivity.closeTableThenSettle2.
 */
package com.torrato.ddz;

public final class ActivityFlagRunnable implements Runnable {
    public final boolean flag;
    public final MainActivity activity;
    public final int value;

    public ActivityFlagRunnable(boolean flag, MainActivity activity, int value) {
        this.flag = flag;
        this.activity = activity;
        this.value = value;
    }

    @Override
    public final void run() {
        // Arguments go in the order activity, value, flag, which is not the constructor's order of
        // flag, activity, value.
        MainActivity.closeTableThenSettle2(activity, value, flag);
    }
}
