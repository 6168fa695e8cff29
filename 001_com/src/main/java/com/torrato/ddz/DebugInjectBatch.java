/*
 * Runs one step of a scripted multi-tap on a view. Mode 0 hands the captured timing, step count,
 * index array and coordinate arrays to DebugInject.twoTapStep, and any other mode hands them to
 * DebugInject.threeTapStep.
 */
package com.torrato.ddz;

import android.view.View;

public final class DebugInjectBatch implements Runnable {

    public final View view;

    public final long startTime;

    public final long endTime;

    public final int steps;

    /**
     * The arrays are stored by reference, so any change the caller makes before the task runs is
     * seen by the step.
     */
    public final int[] indices;

    public final float[] xs;

    public final float[] ys;

    public final int mode;

    public DebugInjectBatch(View view, long startTime, long endTime, int steps, int[] indices, float[] xs, float[] ys, int mode) {
        this.mode = mode;
        this.view = view;
        this.startTime = startTime;
        this.endTime = endTime;
        this.steps = steps;
        this.indices = indices;
        this.xs = xs;
        this.ys = ys;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                float[] xs = this.xs;
                float[] ys = this.ys;
                DebugInject.twoTapStep(view, startTime, endTime, steps, indices, xs, ys);
                return;
            default:
                float[] xs2 = this.xs;
                float[] ys2 = this.ys;
                DebugInject.threeTapStep(view, startTime, endTime, steps, indices, xs2, ys2);
                return;
        }
    }
}
