/*
 * Holds the arguments for one timed swipe on a view and replays them later when run is called. The
 * constructor captures the view, two times, a size, a position, a pivot and a scale. run passes
 * them to DebugInject.swipeTimed when mode is 0, and to DebugInject.swipeOutBackTimed for any
 * other mode.
 */
package com.torrato.ddz;

import android.view.View;

public final class DelayedDebugInjectRunner implements Runnable {
    public final View view;
    public final long startTime;
    public final long endTime;
    public final int width;
    public final int height;
    public final float x;
    public final float y;
    public final float pivotX;
    public final float pivotY;
    public final float scale;
    /**
     * Only 0 is told apart; every other value, including negatives, takes the swipeOutBackTimed
     * path.
     */
    public final int mode;

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                View view = this.view;
                long j = this.startTime;
                long j2 = this.endTime;
                int i = this.width;
                int i2 = this.height;
                float f = this.x;
                float f2 = this.y;
                float f3 = this.pivotX;
                float f4 = this.pivotY;
                DebugInject.swipeTimed(view, j, j2, i, i2, f, f2, f3, f4, this.scale);
                return;
            default:
                view = this.view;
                j = this.startTime;
                j2 = this.endTime;
                i = this.width;
                i2 = this.height;
                f = this.x;
                f2 = this.y;
                f3 = this.pivotX;
                f4 = this.pivotY;
                DebugInject.swipeOutBackTimed(view, j, j2, i, i2, f, f2, f3, f4, this.scale);
                return;
        }
    }

    /**
     * The argument order differs from the field order: the int mode comes after width and height,
     * and the five floats that follow fill x, y, pivotX, pivotY and scale in that order.
     */
    public DelayedDebugInjectRunner(View view, long j, long j2, int width, int height, int i, float f, float f2, float f3, float f4, float f5) {
        this.mode = i;
        this.view = view;
        this.startTime = j;
        this.endTime = j2;
        this.width = width;
        this.height = height;
        this.x = f;
        this.y = f2;
        this.pivotX = f3;
        this.pivotY = f4;
        this.scale = f5;
    }
}
