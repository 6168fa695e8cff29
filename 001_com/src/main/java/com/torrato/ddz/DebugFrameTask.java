/*
 * Runnable that stores a view, a timestamp, an index and three floats. When run, it hands them
 * unchanged to one of three DebugInject methods, chosen by kind.
 */
package com.torrato.ddz;

import android.view.View;

public final class DebugFrameTask implements Runnable {
        public final int kind;
        public final View target;
        public final long time;
        public final int index;
        public final float x;
        public final float y;
        public final float z;

        /**
         * Argument order differs from field order: kind is the last parameter and time the second.
         */
        public DebugFrameTask(View view, long j, int i, float f, float f2, float f3, int i2) {
                this.kind = i2;
                this.target = view;
                this.time = j;
                this.index = i;
                this.x = f;
                this.y = f2;
                this.z = f3;
        }

        @Override // java.lang.Runnable
        public final void run() {
                // Kinds 0 and 1 select fixed methods. Every other value, including negatives,
                // falls through to holdTalkUp.
                switch (this.kind) {
                        case 0:
                                DebugInject.exploreUp(this.target, this.time, this.index, this.x, this.y, this.z);
                                return;
                        case 1:
                                DebugInject.startHoldTalk(this.target, this.time, this.index, this.x, this.y, this.z);
                                return;
                        default:
                                DebugInject.holdTalkUp(this.target, this.time, this.index, this.x, this.y, this.z);
                                return;
                }
        }
}
