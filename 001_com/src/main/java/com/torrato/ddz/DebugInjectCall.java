/*
 * Runnable that defers one call to DebugInject.swipeHoldFrames, passing the view, start time,
 * pivot, frame count, start and end coordinates and duration exactly as given to the constructor.
 */
package com.torrato.ddz;

import android.view.View;

public final class DebugInjectCall implements Runnable {

    public final View view;

    public final long startTime;

    public final int pivotX;

    public final int frames;

    public final float fromX;

    public final float fromY;

    public final float toX;

    public final float toY;

    public final float duration;

    public DebugInjectCall(View view, long startTime, int pivotX, int frames,
                           float fromX, float fromY, float toX, float toY, float duration) {
        this.view = view;
        this.startTime = startTime;
        this.pivotX = pivotX;
        this.frames = frames;
        this.fromX = fromX;
        this.fromY = fromY;
        this.toX = toX;
        this.toY = toY;
        this.duration = duration;
    }

    @Override
    public final void run() {
        float fromY = this.fromY;
        float toX = this.toX;
        // Arguments are passed in constructor order, so the field order and the callee's parameter
        // order must stay aligned.
        DebugInject.swipeHoldFrames(view, startTime, pivotX, frames,
                fromX, fromY, toX, toY, duration);
    }
}
