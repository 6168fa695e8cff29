/*
 * Defers one of three MainActivity static calls on an EditText, and the kind chosen at
 * construction decides which call run() makes.
 */
package com.torrato.ddz;

import android.widget.EditText;

public final class ActivityTextRunnable implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final EditText text;

    public ActivityTextRunnable(MainActivity activity, EditText text, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.text = text;
    }

    @Override
    public final void run() {
        // Kind 0 calls startRoomTyping2 and kind 1 calls startRoomTyping3; every other value,
        // negatives included, falls through to debugTypeText2.
        switch (kind) {
            case 0:
                MainActivity.startRoomTyping2(activity, text);
                return;
            case 1:
                MainActivity.startRoomTyping3(activity, text);
                return;
            default:
                MainActivity.debugTypeText2(activity, text);
        }
    }
}
