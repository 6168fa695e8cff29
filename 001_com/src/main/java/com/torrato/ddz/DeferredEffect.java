/*
 * Carries one swipe gesture's view, start time, duration, step count and start and end points, and
 * when run hands them unchanged to one of four DebugInject methods chosen by kind. The fields are
 * final, so running the same instance again repeats the same call with the same startTime.
 */
package com.torrato.ddz;

import android.view.View;

public final class DeferredEffect implements Runnable {
    public final View view;
    public final long startTime;
    public final long duration;
    public final int steps;
    public final float startX;
    public final float startY;
    public final float endX;
    public final float endY;
    public final int kind;

    public DeferredEffect(View view, long startTime, long duration, int steps, float startX, float startY, float endX, float endY, int kind) {
        this.kind = kind;
        this.view = view;
        this.startTime = startTime;
        this.duration = duration;
        this.steps = steps;
        this.startX = startX;
        this.startY = startY;
        this.endX = endX;
        this.endY = endY;
    }

    @Override
    public final void run() {
        // kind 0 calls swipeOutBackMove, 1 startSwipeHold and 2 swipeMove; every other value,
        // negative ones included, falls to swipeOutBackSlide.
        switch (kind) {
            case 0: {
                // Copying fields into locals changes nothing, since all four calls receive the
                // same eight arguments in the same order.
                float endX = this.endX;
                float endY = this.endY;
                DebugInject.swipeOutBackMove(this.view, this.startTime, this.duration, this.steps, this.startX, this.startY, endX, endY);
                return;
            }

            case 1: {
                float startX = this.startX;
                float startY = this.startY;

                DebugInject.startSwipeHold(view, startTime, duration, steps, startX, startY, this.endX, this.endY);
                return;
            }

            case 2: {
                float endX = this.endX;
                float endY = this.endY;

                DebugInject.swipeMove(this.view, this.startTime, this.duration, this.steps, this.startX, this.startY, endX, endY);
                return;
            }

            default: {
                float endX = this.endX;
                float endY = this.endY;


                DebugInject.swipeOutBackSlide(this.view, this.startTime, this.duration, this.steps, this.startX, this.startY, endX, endY);
                return;
            }
        }
    }
}
