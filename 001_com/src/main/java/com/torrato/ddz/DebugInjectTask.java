/*
 * Runnable that defers one DebugInject movement call for a view. Mode 0 calls exploreMove and any
 * other mode calls swipeHoldMove, each with the same start time, frame count and four float values
 * captured at construction.
 */
package com.torrato.ddz;

import android.view.View;

public final class DebugInjectTask implements Runnable {

    public final View view;

    public final long startTime;

    public final int frames;

    /**
     * The four floats are passed positionally, so their meaning is set by the DebugInject method
     * that mode selects, not by these field names.
     */
    public final float scaleX;

    public final float scaleY;

    public final float alpha;

    public final float rotation;

    public final int mode;

    public DebugInjectTask(View view, long startTime, int frames,
                           float scaleX, float scaleY, float alpha, float rotation, int mode) {
        this.mode = mode;
        this.view = view;
        this.startTime = startTime;
        this.frames = frames;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.alpha = alpha;
        this.rotation = rotation;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                float alpha = this.alpha;
                float rotation = this.rotation;
                DebugInject.exploreMove(view, startTime, frames, scaleX, scaleY, alpha, rotation);
                return;
            }
            default: {
                float scaleX = this.scaleX;
                float scaleY = this.scaleY;
                DebugInject.swipeHoldMove(view, startTime, frames, scaleX, scaleY, alpha, rotation);
                return;
            }
        }
    }
}
