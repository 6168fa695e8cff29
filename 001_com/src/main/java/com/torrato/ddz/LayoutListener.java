/*
 * Global-layout callback that, on every layout pass of the view tree it is registered on, calls
 * one of three handlers chosen by kind, passing the stored owner.
 */
package com.torrato.ddz;

import android.view.ViewTreeObserver;

import io.livekit.android.room.track.video.ViewVisibility;

public final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final int kind;
    public final Object owner;

    public LayoutListener(int i, Object obj) {
        this.kind = i;
        this.owner = obj;
    }

    @Override // android.view.ViewTreeObserver.OnGlobalLayoutListener
    public final void onGlobalLayout() {
        // owner is cast per kind: 0 and 1 need a MainActivity, and any other kind needs a
        // ViewVisibility. A mismatched owner throws ClassCastException at the first layout pass,
        // not at construction.
        switch (this.kind) {
            case 0:
                MainActivity.runWatchIme((MainActivity) this.owner);
                return;
            case 1:
                MainActivity.startImeWatch2((MainActivity) this.owner);
                return;
            default:
                ViewVisibility.iу((ViewVisibility) this.owner);
                return;
        }
    }
}
