/*
 * Runnable that stores a view, a timestamp, an index and a point. When run, it forwards them to
 * one of four DebugInject methods chosen by kind, so the call happens later, wherever the Runnable
 * is posted.
 */
package com.torrato.ddz;

import android.view.View;

public final class DebugTask implements Runnable {
        public final int kind;
        public final long time;
        public final View target;
        public final int index;
        public final float x;
        public final float y;

        /**
         * General form, where the last argument picks the method: 0 is slowDoubleTap, 1 injectTap,
         * 2 slowDoubleTapAlt, and anything else longPressUp.
         */
        public DebugTask(long time, View view, int i, float f, float f2, int i2) {
                this.kind = i2;
                this.time = time;
                this.target = view;
                this.index = i;
                this.x = f;
                this.y = f2;
        }

        @Override // java.lang.Runnable
        public final void run() {
                switch (this.kind) {
                        case 0:
                                DebugInject.slowDoubleTap(this.time, this.target, this.index, this.x, this.y);
                                return;
                        case 1:
                                DebugInject.injectTap(this.time, this.target, this.index, this.x, this.y);
                                return;
                        case 2:
                                DebugInject.slowDoubleTapAlt(this.time, this.target, this.index, this.x, this.y);
                                return;
                        // Kinds above 2 and negative kinds all reach longPressUp.
                        default:
                                DebugInject.longPressUp(this.time, this.target, this.index, this.x, this.y);
                                return;
                }
        }

        /**
         * Fixes kind to 1, which is injectTap. Here time comes last, after x, y and index.
         */
        public DebugTask(View view, float f, float f2, int i, long j) {
                this.kind = 1;
                this.target = view;
                this.x = f;
                this.y = f2;
                this.index = i;
                this.time = j;
        }

        /**
         * Fixes kind to 3, which run sends to the default branch, longPressUp. Parameter order is
         * view, time, index, x, y.
         */
        public DebugTask(View view, long j, int i, float f, float f2) {
                this.kind = 3;
                this.target = view;
                this.time = j;
                this.index = i;
                this.x = f;
                this.y = f2;
        }
}
